/*
 * Carries the outcome of modifying an operation: a success flag, a message, on success the key of
 * the changed operation, and, when a failure has its own code, that code. It mirrors the add
 * result without an operation id, and its setters can change any field after a factory has built
 * it.
 */
package kd.bos.designer.property.operation;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 单据操作位修改结果
 */
@ApiModel
public class OperationModifyResult implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("是否成功")
    private boolean success;

    @ApiParam("结果消息")
    private String message;

    @ApiParam("操作Key")
    private String operationKey;

    @ApiParam("错误码")
    private String errorCode;

    public static OperationModifyResult success(String message, String operationKey) {
        OperationModifyResult result = new OperationModifyResult();
        result.success = true;
        result.message = message;
        result.operationKey = operationKey;
        return result;
    }

    /**
     * Only the flag and message are set, so operationKey stays null on failure and callers should
     * check isSuccess before reading it.
     */
    public static OperationModifyResult fail(String message) {
        OperationModifyResult result = new OperationModifyResult();
        result.success = false;
        result.message = message;
        return result;
    }

    public static OperationModifyResult fail(String errorCode, String message) {
        OperationModifyResult result = fail(message);
        result.errorCode = errorCode;
        return result;
    }

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getOperationKey() { return operationKey; }
    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }
    public String getErrorCode() { return errorCode; }
}
