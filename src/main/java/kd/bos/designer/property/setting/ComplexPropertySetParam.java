/*
 * Carries the request body for writing one complex property: the form, the element that owns the
 * property (a field, entity or control key; none for properties of the form or its main entity),
 * the property name, its value as JSON gives it, and the view scope. Two names take one more
 * value: FlexType its related base data field, DropdownItems whether to replace, add or remove.
 */
package kd.bos.designer.property.setting;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 设置复杂属性请求参数
 */
@ApiModel
public class ComplexPropertySetParam implements Serializable {
    private static final long serialVersionUID = 1L;

    @NotBlank
    @ApiParam(value = "表单编码", required = true, example = "sal_order")
    private String formNumber;

    @ApiParam(value = "元素标识（字段、实体或控件）；表单级和主实体级属性不填", example = "status")
    private String elementKey;

    @NotBlank
    @ApiParam(value = "复杂属性名，如 Items、BaseEntityId、NetworkControl、Formula、DropdownItems", required = true, example = "Items")
    private String propertyName;

    /**
     * A JSON object, array, string, number or boolean; the router turns it into what the
     * property's setter takes (a JSON text given for an object or array is parsed).
     */
    @ApiParam(value = "属性值", example = "[{\"value\":\"A\",\"caption\":\"甲\"}]")
    private Object value;

    @ApiParam(value = "视图作用域：null=PC form，mobform=移动表单，moblist=移动列表", example = "mobform")
    private String scope;

    @ApiParam(value = "FlexType：关联基础资料字段标识", example = "material")
    private String refBaseFieldKey;

    @ApiParam(value = "DropdownItems：set=整体替换（默认），add=追加，remove=按标识移除", example = "add")
    private String action;

    public String getFormNumber() {
        return formNumber;
    }

    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }

    public String getElementKey() {
        return elementKey;
    }

    public void setElementKey(String elementKey) {
        this.elementKey = elementKey;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getRefBaseFieldKey() {
        return refBaseFieldKey;
    }

    public void setRefBaseFieldKey(String refBaseFieldKey) {
        this.refBaseFieldKey = refBaseFieldKey;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
