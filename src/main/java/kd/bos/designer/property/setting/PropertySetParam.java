/*
 * Carries the request body for writing simple properties: the target form and element, a map from
 * property name to new value, and the view scope. setProperties forwards all four to
 * MetaPropertyService and reports the result.
 */
package kd.bos.designer.property.setting;

import java.io.Serializable;
import java.util.Map;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 设置简单属性请求参数
 */
@ApiModel
public class PropertySetParam implements Serializable {
    private static final long serialVersionUID = 1L;

    @NotBlank
    @ApiParam(value = "表单编码", required = true, example = "sal_order")
    private String formNumber;

    @NotBlank
    @ApiParam(value = "元素标识", required = true, example = "amount")
    private String elementKey;

    /**
     * Marked non-null, but these annotations still allow an empty map; how an empty map is treated
     * is up to the service.
     */
    @NotNull
    @ApiParam(value = "属性名→值映射", required = true)
    private Map<String, Object> properties;

    /**
     * Uses the same scope values as the read requests, so a write and a later read address the
     * same view when given the same scope.
     */
    @ApiParam(value = "视图作用域：null=PC form，mobform=移动表单，moblist=移动列表", example = "mobform")
    private String scope;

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

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
