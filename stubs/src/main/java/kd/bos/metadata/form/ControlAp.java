/*
 * Stand-in for the host platform: a control of a form layout (id, key, parent, style properties).
 */
package kd.bos.metadata.form;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public abstract class ControlAp<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private String alignSelf;
    private String backColor;
    private String customeStyles;
    private int fontSize;
    private String fontWeight;
    private String foreColor;
    private int grow;
    private LocaleString height;
    private boolean hidden;
    private String id;
    private int index;
    private boolean invisible;
    private String isv;
    private String key;
    private String lock;
    private LocaleString name;
    private String parentId;
    private String radius;
    private int shrink;
    private Style style;
    private String tableHeaderCellBackColor;
    private String textAlign;
    private String visible;
    private LocaleString width;
    private int zIndex;

    public void setAlignSelf(String alignSelf) { this.alignSelf = alignSelf; }
    public String getBackColor() { return backColor; }
    public void setBackColor(String backColor) { this.backColor = backColor; }
    public void setCustomeStyles(String customeStyles) { this.customeStyles = customeStyles; }
    public void setFontSize(int fontSize) { this.fontSize = fontSize; }
    public void setFontWeight(String fontWeight) { this.fontWeight = fontWeight; }
    public String getForeColor() { return foreColor; }
    public void setForeColor(String foreColor) { this.foreColor = foreColor; }
    public void setGrow(int grow) { this.grow = grow; }
    public LocaleString getHeight() { return height; }
    public void setHeight(LocaleString height) { this.height = height; }
    public boolean isHidden() { return hidden; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public String getIsv() { return isv; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getLock() { return lock; }
    public void setLock(String lock) { this.lock = lock; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public void setRadius(String radius) { this.radius = radius; }
    public void setShrink(int shrink) { this.shrink = shrink; }
    public Style getStyle() { return style; }
    public void setStyle(Style style) { this.style = style; }
    public void setTableHeaderCellBackColor(String tableHeaderCellBackColor) { this.tableHeaderCellBackColor = tableHeaderCellBackColor; }
    public void setTextAlign(String textAlign) { this.textAlign = textAlign; }
    public String getVisible() { return visible; }
    public void setVisible(String visible) { this.visible = visible; }
    public LocaleString getWidth() { return width; }
    public void setWidth(LocaleString width) { this.width = width; }
    public void setZIndex(int zIndex) { this.zIndex = zIndex; }
}
