/* Stand-in for the host platform: one menu of an app, kept on the app's metadata (t_meta_bizapp.fdata). */
package kd.bos.entity.devportal;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class AppMenuElement implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String parentId;
    private LocaleString name;
    private String menuType;
    private String formId;
    private String linkUrl;
    private String openType;
    private String visible;
    private LocaleString description;
    private LocaleString caption;
    private String parameter;
    private String parameterType;
    private String permission;
    private String vectorImage;
    private String iconShortcut;
    private String billTypeId;
    private String billTypeIds;
    private int seq;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public String getMenuType() { return menuType; }
    public void setMenuType(String menuType) { this.menuType = menuType; }
    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public String getLinkUrl() { return linkUrl; }
    public void setLinkUrl(String linkUrl) { this.linkUrl = linkUrl; }
    public String getOpenType() { return openType; }
    public void setOpenType(String openType) { this.openType = openType; }
    public String getVisible() { return visible; }
    public void setVisible(String visible) { this.visible = visible; }
    public LocaleString getDescription() { return description; }
    public void setDescription(LocaleString description) { this.description = description; }
    public LocaleString getCaption() { return caption; }
    public void setCaption(LocaleString caption) { this.caption = caption; }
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
}
