/*
 * Holds the two inputs that name which operation to delete from which form; both are plain mutable
 * fields with getters and setters.
 */
package kd.bos.designer.property.operation;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 单据操作位删除参数
 */
@ApiModel
public class OperationDeleteParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * NotBlank rejects null, empty and whitespace-only values only when a Bean Validation
     * validator runs on this object; the setters themselves accept any value.
     */
    @NotBlank
    @ApiParam(value = "表单编码", required = true, example = "test111_plugins")
    private String formNumber;

    @NotBlank
    @ApiParam(value = "要删除的操作Key", required = true, example = "myoperation")
    private String operationKey;

    public String getFormNumber() { return formNumber; }
    public void setFormNumber(String formNumber) { this.formNumber = formNumber; }
    public String getOperationKey() { return operationKey; }
    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }
}
