/*
 * Names one operation on one form whose details are requested, as a form number plus an operation
 * key; it has the same shape as the delete parameter but is a separate type.
 */
package kd.bos.designer.property.operation;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 单据操作位详情参数
 */
@ApiModel
public class OperationDetailParam implements Serializable {

    private static final long serialVersionUID = 1L;

    @NotBlank
    @ApiParam(value = "表单编码", required = true, example = "sal_order")
    private String formNumber;

    /**
     * Like formNumber, this is checked only when a validator runs on the object; the setter stores
     * whatever it is given.
     */
    @NotBlank
    @ApiParam(value = "操作Key", required = true, example = "submit")
    private String operationKey;

    public String getFormNumber() { return formNumber; }
    public void setFormNumber(String formNumber) { this.formNumber = formNumber; }
    public String getOperationKey() { return operationKey; }
    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }
}
