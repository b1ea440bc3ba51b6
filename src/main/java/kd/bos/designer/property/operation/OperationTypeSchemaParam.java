/*
 * Request bean naming a form and an operation type. Both are marked @NotBlank, so a Bean
 * Validation run rejects null, empty or whitespace-only values. The check applies only when a
 * validator actually runs.
 */
package kd.bos.designer.property.operation;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class OperationTypeSchemaParam implements Serializable {

    private static final long serialVersionUID = 1L;

    @NotBlank
    @ApiParam(value = "表单编码", required = true, example = "test111_plugins")
    private String formNumber;

    @NotBlank
    @ApiParam(value = "操作类型标识", required = true, example = "submit")
    private String operationType;

    public String getFormNumber() {
        return formNumber;
    }

    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }
}
