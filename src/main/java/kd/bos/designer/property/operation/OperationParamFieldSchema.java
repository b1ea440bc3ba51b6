/*
 * Serializable bean describing one field an operation accepts: its key, display name, type label,
 * whether it is required, its default value and a description. It can be filled through the
 * six-argument constructor or through the no-argument constructor plus setters.
 */
package kd.bos.designer.property.operation;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 操作参数字段 schema
 */
@ApiModel
public class OperationParamFieldSchema implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("字段标识，即 parameter 中的 key")
    private String key;

    @ApiParam("字段名称")
    private String name;

    @ApiParam("字段类型，如 String、Boolean、Object、List<Map>")
    private String type;

    @ApiParam("是否必填")
    private boolean required;

    /**
     * Null when the field has no default.
     */
    @ApiParam("默认值")
    private Object defaultValue;

    @ApiParam("字段说明")
    private String description;

    public OperationParamFieldSchema() {
    }

    public OperationParamFieldSchema(String key, String name, String type, boolean required,
                                     Object defaultValue, String description) {
        this.key = key;
        this.name = name;
        this.type = type;
        this.required = required;
        this.defaultValue = defaultValue;
        this.description = description;
    }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public boolean isRequired() { return required; }
    public void setRequired(boolean required) { this.required = required; }
    public Object getDefaultValue() { return defaultValue; }
    public void setDefaultValue(Object defaultValue) { this.defaultValue = defaultValue; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
}
