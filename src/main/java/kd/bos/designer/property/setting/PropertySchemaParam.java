/*
 * Carries the request body for listing the settable properties of one element in a form,
 * optionally for a mobile view scope; getPropertySchema forwards its three fields unchanged.
 */
package kd.bos.designer.property.setting;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 获取属性 Schema 请求参数
 */
@ApiModel
public class PropertySchemaParam implements Serializable {
    private static final long serialVersionUID = 1L;

    @NotBlank
    @ApiParam(value = "表单编码", required = true, example = "sal_order")
    private String formNumber;

    @NotBlank
    @ApiParam(value = "元素标识", required = true, example = "amount")
    private String elementKey;

    /**
     * Null stands for the PC form view, per the described values; this class does not check the
     * value.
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

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
