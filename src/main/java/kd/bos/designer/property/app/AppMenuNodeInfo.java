/*
 * One menu of an application as the menu endpoints answer it: every setting of the menu, the form
 * a page menu opens (id, number and name) and, in a tree, its child menus in order of seq.
 */
package kd.bos.designer.property.app;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 菜单节点信息
 */
@ApiModel
public class AppMenuNodeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Id of the menu in the app's metadata, the value find and the menu endpoints take as menuId.
     */
    @ApiParam("菜单ID")
    private String menuId;

    /**
     * Null for a top menu, otherwise another menu's id in the same app; updateMenu refuses to make
     * it the menu itself or one of its descendants.
     */
    @ApiParam("上级菜单ID，空表示一级菜单")
    private String parentMenuId;

    /**
     * The name's value in the current language, not the full multi-language text.
     */
    @ApiParam("菜单名称")
    private String name;

    /**
     * Only page or link pass AppMenuService's check, compared case-sensitively.
     */
    @ApiParam("菜单类型: page / link")
    private String menuType;

    /**
     * Set only when the menu opens a form; formNumber and formName come from a lookup by this id
     * and stay null if that form row is missing.
     */
    @ApiParam("页面ID")
    private String formId;

    @ApiParam("页面编码")
    private String formNumber;

    @ApiParam("页面名称")
    private String formName;

    /**
     * Null on page menus, since the service clears the URL when a menu is of type page.
     */
    @ApiParam("链接URL")
    private String linkUrl;

    @ApiParam("打开方式")
    private String openType;

    /**
     * addMenu fills "1" when the caller gives none.
     */
    @ApiParam("可见性: 1 / 0")
    private String visible;

    /**
     * Current-language value of the menu's description, as caption is for its title.
     */
    @ApiParam("描述")
    private String description;

    @ApiParam("页面标题")
    private String caption;

    /**
     * Returned as the text the menu stores; the service does not parse it.
     */
    @ApiParam("入口参数（JSON）")
    private String parameter;

    @ApiParam("参数类型")
    private String parameterType;

    @ApiParam("权限项")
    private String permission;

    @ApiParam("矢量图")
    private String vectorImage;

    @ApiParam("快捷卡片入口图标")
    private String iconShortcut;

    @ApiParam("默认单据类型")
    private String billTypeId;

    @ApiParam("单据类型选项列表")
    private String billTypeIds;

    /**
     * Order among siblings: lists are sorted ascending by it, and moveMenu may renumber all
     * siblings 1..n.
     */
    @ApiParam("序号")
    private int seq;

    /**
     * All descendants in a deep tree, an empty list in a shallow one, and null when a single menu
     * is read.
     */
    @ApiParam("下级菜单")
    private List<AppMenuNodeInfo> children;

    // ========== getter/setter ==========

    public String getMenuId() { return menuId; }
    public void setMenuId(String menuId) { this.menuId = menuId; }

    public String getParentMenuId() { return parentMenuId; }
    public void setParentMenuId(String parentMenuId) { this.parentMenuId = parentMenuId; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getMenuType() { return menuType; }
    public void setMenuType(String menuType) { this.menuType = menuType; }

    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }

    public String getFormNumber() { return formNumber; }
    public void setFormNumber(String formNumber) { this.formNumber = formNumber; }

    public String getFormName() { return formName; }
    public void setFormName(String formName) { this.formName = formName; }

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

    public int getSeq() { return seq; }
    public void setSeq(int seq) { this.seq = seq; }

    public List<AppMenuNodeInfo> getChildren() { return children; }
    public void setChildren(List<AppMenuNodeInfo> children) { this.children = children; }
}
