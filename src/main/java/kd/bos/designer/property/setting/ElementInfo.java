/*
 * Describes one element of a form in the element list: its key, name and id, whether it is an
 * entity, a field or a control, its class, and the key of the element that holds it.
 */
package kd.bos.designer.property.setting;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 表单元素 DTO
 */
@ApiModel
public class ElementInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    @ApiParam("元素标识")
    private String key;

    @ApiParam("元素名称")
    private String name;

    @ApiParam("元素 ID")
    private String id;

    @ApiParam("元素类别：entity、field、control")
    private String category;

    @ApiParam("元素类型（元数据类名，如 TextField、FieldAp）")
    private String type;

    /**
     * Empty for the root entity and the root control.
     */
    @ApiParam("上级元素标识")
    private String parentKey;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getParentKey() {
        return parentKey;
    }

    public void setParentKey(String parentKey) {
        this.parentKey = parentKey;
    }
}
