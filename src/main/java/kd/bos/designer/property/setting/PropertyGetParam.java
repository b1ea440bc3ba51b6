/*
 * Carries the request body for reading property values: which form, which element in it,
 * optionally which property names, and which view scope. getProperties passes the four fields to
 * MetaPropertyService in that order.
 */
package kd.bos.designer.property.setting;

import java.io.Serializable;
import java.util.List;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 读取属性请求参数
 */
@ApiModel
public class PropertyGetParam implements Serializable {
    private static final long serialVersionUID = 1L;

    @NotBlank
    @ApiParam(value = "表单编码", required = true, example = "sal_order")
    private String formNumber;

    @NotBlank
    @ApiParam(value = "元素标识", required = true, example = "amount")
    private String elementKey;

    /**
     * Leave this null to ask for every property; an empty list is forwarded unchanged, and its
     * meaning rests with the service.
     */
    @ApiParam("要查询的属性名列表，null 返回全部")
    private List<String> propertyNames;

    /**
     * Only null, mobform and moblist are described; this class does not reject any other string.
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

    public List<String> getPropertyNames() {
        return propertyNames;
    }

    public void setPropertyNames(List<String> propertyNames) {
        this.propertyNames = propertyNames;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
