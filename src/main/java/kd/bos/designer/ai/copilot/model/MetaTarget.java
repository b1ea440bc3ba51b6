/*
 * Identifies the element that a metadata operation applies to: the design tree, the element kind,
 * how to look the element up, the lookup value, and an optional parent scope. It is a plain bean
 * that Jackson can bind. Unknown JSON properties are ignored, so extra fields in the input do not
 * fail deserialization.
 */
package kd.bos.designer.ai.copilot.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 元数据操作的目标定位信息
 * <p>
 * 通过 treeType + elementType + locateBy + value 定位元素。
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MetaTarget {

    /**
     * 目标所在的功能树
     */
    public enum TreeType {
        /** 数据模型设计树 */
        entity,
        /** PC 表单设计树 */
        form,
        /** 移动表单设计树 */
        mobform,
        /** 移动列表设计树 */
        moblist
    }

    /**
     * 目标元素类型
     */
    public enum ElementType {
        /**
         * The constant names are lower-case, so with Jackson's default enum binding the JSON text
         * must match them exactly, for example "listcolumn".
         */
        entity,
        field,
        toolbar,
        tab,
        control,
        button,
        listcolumn,
        listconfig,
        listgridview,
        widget,
        commonfiltercolumn,
        schemefiltercolumn,
        /** MobList 下的按钮 */
        listbutton
    }

    /**
     * 元素定位方式
     */
    public enum LocateBy {
        /**
         * Selects how value is read: as an element key, an element id, or a path.
         */
        key,
        id,
        path
    }

    private TreeType treeType;
    private ElementType elementType;
    private LocateBy locateBy;
    /**
     * Read according to locateBy; no format check is made here.
     */
    private String value;

    /**
     * 可选，父级范围
     */
    private String parentScope;

    /**
     * Jackson binding uses this no-arg constructor, and all fields stay null until they are set.
     */
    public MetaTarget() {
    }

    /**
     * parentScope stays null; set it separately when a scope is needed.
     */
    public MetaTarget(TreeType treeType, ElementType elementType, LocateBy locateBy, String value) {
        this.treeType = treeType;
        this.elementType = elementType;
        this.locateBy = locateBy;
        this.value = value;
    }

    public TreeType getTreeType() { return treeType; }
    public void setTreeType(TreeType treeType) { this.treeType = treeType; }

    public ElementType getElementType() { return elementType; }
    public void setElementType(ElementType elementType) { this.elementType = elementType; }

    public LocateBy getLocateBy() { return locateBy; }
    public void setLocateBy(LocateBy locateBy) { this.locateBy = locateBy; }

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }

    public String getParentScope() { return parentScope; }
    public void setParentScope(String parentScope) { this.parentScope = parentScope; }
}
