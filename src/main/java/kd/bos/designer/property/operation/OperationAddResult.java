/*
 * Carries the outcome of adding an operation to a form: a success flag, a message, and, on
 * success, the key and id of the new operation. The two static factories build these two shapes.
 * The public setters let a caller change any field afterwards, so nothing keeps the flag and the
 * other fields consistent.
 */
package kd.bos.designer.property.operation;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 单据操作位添加结果
 */
@ApiModel
public class OperationAddResult implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("是否成功")
    private boolean success;

    @ApiParam("结果消息")
    private String message;

    @ApiParam("操作Key")
    private String operationKey;

    @ApiParam("操作ID")
    private String operationId;

    public static OperationAddResult success(String message, String operationKey, String operationId) {
        OperationAddResult result = new OperationAddResult();
        result.success = true;
        result.message = message;
        result.operationKey = operationKey;
        result.operationId = operationId;
        return result;
    }

    /**
     * Leaves operationKey and operationId null, so callers should read them only when isSuccess is
     * true.
     */
    public static OperationAddResult fail(String message) {
        OperationAddResult result = new OperationAddResult();
        result.success = false;
        result.message = message;
        return result;
    }

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getOperationKey() { return operationKey; }
    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }
    public String getOperationId() { return operationId; }
    public void setOperationId(String operationId) { this.operationId = operationId; }
}
