/*
 * Carries the request body for updating one navigation menu entry of an application: the
 * application is chosen by bizAppId or bizAppNumber, the entry by the required menuId, and each
 * other field holds a new value for that entry. Bean validation checks only menuId. Each optional
 * field stays null when the caller leaves it out, and the class never reads one field to decide
 * another.
 */
package kd.bos.designer.property.app;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * app 更新应用导航菜单入参
 *
 */
@ApiModel
public class AppMenuUpdateParam implements Serializable {

    /**
     * Fixed at 1, so serialized copies keep matching this class; any field added or removed later
     * must stay compatible with that fixed version.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Nothing in this class checks that bizAppId or bizAppNumber is set, or picks between them
     * when both are; both can be null at once.
     */
    @ApiParam(value = "应用ID，与bizAppNumber二选一，优先使用bizAppId", example = "IFL734JG740")
    private String bizAppId;

    @ApiParam(value = "应用编码，与bizAppId二选一", example = "kdec_contract")
    private String bizAppNumber;

    /** 菜单标识 */
    @NotBlank
    @ApiParam(value = "菜单ID", required = true, example = "M3K8P2Q5R7X")
    private String menuId;

    @ApiParam(value = "菜单名称", example = "销售订单")
    private String name;

    /**
     * Kept as free text: this class neither rejects values other than page and link nor checks
     * that formNumber or linkUrl fits the chosen type.
     */
    @ApiParam(value = "菜单类型: page / link", example = "page")
    private String menuType;

    @ApiParam(value = "页面编码，系统自动根据编码解析formId和formName", example = "kdec_sal_contract")
    private String formNumber;

    @ApiParam(value = "链接URL", example = "https://example.com")
    private String linkUrl;

    @ApiParam(value = "打开方式: MainNewTabPage / NewWindow / Modal", example = "MainNewTabPage")
    private String openType;

    /**
     * A String rather than a Boolean, so any text passes here; the documented values are only 1
     * and 0.
     */
    @ApiParam(value = "可见性: 1 / 0", example = "1")
    private String visible;

    @ApiParam(value = "描述", example = "销售订单管理菜单")
    private String description;

    @ApiParam(value = "页面标题", example = "销售订单")
    private String caption;

    /**
     * Holds raw JSON text, not a parsed object; no parsing happens in this class, so malformed
     * text is passed on unchanged to whatever reads it.
     */
    @ApiParam(value = "入口参数（JSON）", example = "{}")
    private String parameter;

    @ApiParam(value = "参数类型", example = "json")
    private String parameterType;

    @ApiParam(value = "权限项", example = "P8X2K5M7N1Q")
    private String permission;

    @ApiParam(value = "矢量图", example = "icon_menu")
    private String vectorImage;

    @ApiParam(value = "快捷卡片入口图标", example = "shortcut_icon")
    private String iconShortcut;

    /**
     * A null here cannot be told apart from a field that was never sent.
     */
    @ApiParam(value = "上级菜单ID，支持移动层级", example = "N7F4H9J2T6W")
    private String parentMenuId;

    @ApiParam(value = "默认单据类型", example = "BT5K9M2R7X4")
    private String billTypeId;

    /**
     * One String, not a list: the comma-separated form in the example is stored as given, with no
     * splitting or trimming in this class.
     */
    @ApiParam(value = "单据类型选项列表", example = "BT5K9M2R7X4,BT8J3N6P1W5")
    private String billTypeIds;

    /**
     * A Short wrapper, so a position left out stays null instead of becoming 0; any value sent
     * must fit between -32768 and 32767.
     */
    @ApiParam(value = "序号", example = "1")
    private Short seq;

    // ==================== Getters and Setters ====================

    public String getBizAppId() {
        // Accessors return and store references exactly as given, with no trimming, defaulting or
        // copying, so a blank string stays blank.
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }

    public void setBizAppNumber(String bizAppNumber) {
        this.bizAppNumber = bizAppNumber;
    }

    public String getMenuId() {
        return menuId;
    }

    /**
     * A null or blank menuId set after validation has run is not checked again by this class.
     */
    public void setMenuId(String menuId) {
        this.menuId = menuId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMenuType() {
        return menuType;
    }

    public void setMenuType(String menuType) {
        this.menuType = menuType;
    }

    public String getFormNumber() {
        return formNumber;
    }

    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getOpenType() {
        return openType;
    }

    public void setOpenType(String openType) {
        this.openType = openType;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public String getParameterType() {
        return parameterType;
    }

    public void setParameterType(String parameterType) {
        this.parameterType = parameterType;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getVectorImage() {
        return vectorImage;
    }

    public void setVectorImage(String vectorImage) {
        this.vectorImage = vectorImage;
    }

    public String getIconShortcut() {
        return iconShortcut;
    }

    public void setIconShortcut(String iconShortcut) {
        this.iconShortcut = iconShortcut;
    }

    public String getParentMenuId() {
        return parentMenuId;
    }

    public void setParentMenuId(String parentMenuId) {
        this.parentMenuId = parentMenuId;
    }

    public String getBillTypeId() {
        return billTypeId;
    }

    public void setBillTypeId(String billTypeId) {
        this.billTypeId = billTypeId;
    }

    public String getBillTypeIds() {
        return billTypeIds;
    }

    public void setBillTypeIds(String billTypeIds) {
        this.billTypeIds = billTypeIds;
    }

    public Short getSeq() {
        return seq;
    }

    public void setSeq(Short seq) {
        // Storing null here clears the position again, because the field is a wrapper and not a
        // primitive.
        this.seq = seq;
    }
}
