/*
 * Describes one settable property of an element: its name, whether it lies on the entity item or
 * on the layout control, its editor type and value type, the options of an enumerated value, and
 * its current value. Editor type btnedit marks a complex property, which is written through
 * setComplexProperty; every other one through setProperties.
 */
package kd.bos.designer.property.setting;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 属性 Schema DTO
 */
@ApiModel
public class PropertySchema implements Serializable {
    private static final long serialVersionUID = 1L;

    @ApiParam("属性名")
    private String name;

    @ApiParam("属性所在：entity=实体元素（实体、字段），control=布局控件")
    private String target;

    @ApiParam("编辑器类型：text、localetext、checkbox、integer、decimal、combo、btnedit（复杂属性）")
    private String editorType;

    @ApiParam("值类型（Java 类名）")
    private String valueType;

    @ApiParam("可选值（combo 类型）")
    private List<String> options;

    /**
     * Null when the property is not set or cannot be read.
     */
    @ApiParam("当前值")
    private Object value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getEditorType() {
        return editorType;
    }

    public void setEditorType(String editorType) {
        this.editorType = editorType;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public List<String> getOptions() {
        return options;
    }

    public void setOptions(List<String> options) {
        this.options = options;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
