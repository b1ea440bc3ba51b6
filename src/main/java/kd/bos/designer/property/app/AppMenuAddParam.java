/*
 * Request body for adding one menu node to an application, filled by the framework through the
 * no-arg constructor and setters and checked by bean validation before any service sees it. The
 * application can be located by ID or by number. Separate fields place the node in the tree and
 * say whether it opens a form page or a link. The rest are optional display and advanced settings.
 * Only name carries a constraint; every other field may arrive null, so any cross-field rule has
 * to be enforced by whatever consumes this object.
 */
package kd.bos.designer.property.app;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 新增菜单入参
 */
@ApiModel
public class AppMenuAddParam implements Serializable {

    /**
     * Java serialization compares this value when reading an instance back, so changing it makes
     * previously serialized instances unreadable.
     */
    private static final long serialVersionUID = 1L;

    // ========== 应用定位 ==========

    @ApiParam(value = "应用ID，与bizAppNumber二选一，优先使用bizAppId", example = "IFL734JG740")
    private String bizAppId;

    /**
     * Neither locator has a constraint, so a request with both bizAppId and bizAppNumber empty
     * still passes bean validation at this level.
     */
    @ApiParam(value = "应用编码，与bizAppId二选一", example = "kdec_contract")
    private String bizAppNumber;

    // ========== 菜单节点信息 ==========

    @ApiParam(value = "上级菜单ID，空表示一级菜单", example = "N7F4H9J2T6W")
    private String parentMenuId;

    /**
     * NotBlank rejects null, the empty string and whitespace-only text, so a name of "   " fails
     * validation before the controller method runs.
     */
    @NotBlank
    @ApiParam(value = "菜单名称", required = true, example = "销售订单")
    private String name;

    /**
     * Plain text with no allowed-value constraint, so a value other than page or link is not
     * rejected by this class.
     */
    @ApiParam(value = "菜单类型: page(默认) / link", example = "page")
    private String menuType;

    /**
     * formNumber and linkUrl are independent fields; nothing here stops both, or neither, from
     * being set whatever menuType says.
     */
    @ApiParam(value = "页面编码，menuType=page时使用，系统自动根据编码解析formId和formName", example = "kdec_sal_contract")
    private String formNumber;

    @ApiParam(value = "链接URL，menuType=link时使用", example = "https://example.com")
    private String linkUrl;

    /**
     * Free text like menuType; the listed open types are documentation only and are not checked
     * here.
     */
    @ApiParam(value = "打开方式: MainNewTabPage(默认) / NewWindow / Modal", example = "MainNewTabPage")
    private String openType;

    /**
     * Held as text rather than boolean, so "1" and "0" arrive as strings and any other text is
     * accepted at this level.
     */
    @ApiParam(value = "可见性: 1(默认) / 0", example = "1")
    private String visible;

    @ApiParam(value = "描述", example = "销售订单管理菜单")
    private String description;

    // ========== 展示信息 ==========

    @ApiParam(value = "页面标题", example = "销售订单")
    private String caption;

    // ========== 高级设置 ==========

    @ApiParam(value = "入口参数（JSON）", example = "{}")
    private String parameter;

    /**
     * Describes how parameter is to be read; the two fields are set independently and are not
     * cross-checked.
     */
    @ApiParam(value = "参数类型", example = "json")
    private String parameterType;

    @ApiParam(value = "权限项", example = "P8X2K5M7N1Q")
    private String permission;

    @ApiParam(value = "矢量图", example = "icon_menu")
    private String vectorImage;

    @ApiParam(value = "快捷卡片入口图标", example = "shortcut_icon")
    private String iconShortcut;

    @ApiParam(value = "默认单据类型", example = "BT5K9M2R7X4")
    private String billTypeId;

    /**
     * One comma-separated string rather than a list, so "BT5K9M2R7X4,BT8J3N6P1W5" carries two IDs
     * and the consumer must split it.
     */
    @ApiParam(value = "单据类型选项列表", example = "BT5K9M2R7X4,BT8J3N6P1W5")
    private String billTypeIds;

    /**
     * A Short wrapper, so an omitted value stays null and can be told apart from an explicit 0;
     * explicit values are limited to -32768..32767.
     */
    @ApiParam(value = "序号，空则自动计算", example = "1")
    private Short seq;

    /**
     * The public no-arg constructor lets a binder create the instance first and then fill it
     * through the setters.
     */
    public AppMenuAddParam() {
    }

    // ========== getter/setter ==========

    public String getBizAppId() { return bizAppId; }
    public void setBizAppId(String bizAppId) { this.bizAppId = bizAppId; }

    public String getBizAppNumber() { return bizAppNumber; }
    public void setBizAppNumber(String bizAppNumber) { this.bizAppNumber = bizAppNumber; }

    public String getParentMenuId() { return parentMenuId; }
    public void setParentMenuId(String parentMenuId) { this.parentMenuId = parentMenuId; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getMenuType() { return menuType; }
    public void setMenuType(String menuType) { this.menuType = menuType; }

    public String getFormNumber() { return formNumber; }
    public void setFormNumber(String formNumber) { this.formNumber = formNumber; }

    public String getLinkUrl() { return linkUrl; }
    public void setLinkUrl(String linkUrl) { this.linkUrl = linkUrl; }

    public String getOpenType() { return openType; }
    public void setOpenType(String openType) { this.openType = openType; }

    public String getVisible() { return visible; }
    public void setVisible(String visible) { this.visible = visible; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getCaption() { return caption; }
    public void setCaption(String caption) { this.caption = caption; }

    public String getParameter() { return parameter; }
    public void setParameter(String parameter) { this.parameter = parameter; }

    public String getParameterType() { return parameterType; }
    public void setParameterType(String parameterType) { this.parameterType = parameterType; }

    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }

    public String getVectorImage() { return vectorImage; }
    public void setVectorImage(String vectorImage) { this.vectorImage = vectorImage; }

    public String getIconShortcut() { return iconShortcut; }
    public void setIconShortcut(String iconShortcut) { this.iconShortcut = iconShortcut; }

    public String getBillTypeId() { return billTypeId; }
    public void setBillTypeId(String billTypeId) { this.billTypeId = billTypeId; }

    public String getBillTypeIds() { return billTypeIds; }
    public void setBillTypeIds(String billTypeIds) { this.billTypeIds = billTypeIds; }

    public Short getSeq() { return seq; }
    public void setSeq(Short seq) { this.seq = seq; }
}
