/*
 * Carries the request body for listing the elements of a form: the form number and an optional
 * category (entity, field or control) that narrows the list. listElements forwards both unchanged.
 */
package kd.bos.designer.property.setting;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 查询表单元素请求参数
 */
@ApiModel
public class ElementListParam implements Serializable {
    private static final long serialVersionUID = 1L;

    @NotBlank
    @ApiParam(value = "表单编码", required = true, example = "sal_order")
    private String formNumber;

    /**
     * Compared ignoring case; blank lists every element.
     */
    @ApiParam(value = "元素类别：entity=实体，field=字段，control=控件，空=全部", example = "field")
    private String category;

    public String getFormNumber() {
        return formNumber;
    }

    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
