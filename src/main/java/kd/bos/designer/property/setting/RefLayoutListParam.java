/*
 * Identifies a form and one basic data field in it. The basic data controller reuses this type for
 * listing reference layouts, org view schemes and assistant data types, forwarding both values
 * unchanged.
 */
package kd.bos.designer.property.setting;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 查询可用列表布局 请求参数
 */
@ApiModel
public class RefLayoutListParam implements Serializable {
    private static final long serialVersionUID = 1L;

    @NotBlank
    @ApiParam(value = "表单编码", required = true, example = "sal_order")
    private String formNumber;

    /**
     * The example names a basic data field, but this class passes the value on as given without
     * checking its type.
     */
    @NotBlank
    @ApiParam(value = "基础资料字段标识", required = true, example = "customer")
    private String elementKey;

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
}
