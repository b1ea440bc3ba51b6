/*
 * Response envelope for listing the operations of a form. The success and fail factories each set
 * the flag and exactly one of operations or message, leaving the other null.
 */
package kd.bos.designer.property.operation;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 单据操作位列表结果
 */
@ApiModel
public class OperationListResult implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("是否成功")
    private boolean success;

    @ApiParam("结果消息")
    private String message;

    @ApiParam("操作列表")
    private List<OperationInfo> operations;

    /**
     * The list is stored as given, in the entity's stored operation order.
     */
    public static OperationListResult success(List<OperationInfo> operations) {
        OperationListResult result = new OperationListResult();
        result.success = true;
        result.operations = operations;
        return result;
    }

    /**
     * A failure leaves operations null rather than empty.
     */
    public static OperationListResult fail(String message) {
        OperationListResult result = new OperationListResult();
        result.success = false;
        result.message = message;
        return result;
    }

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public List<OperationInfo> getOperations() { return operations; }
    public void setOperations(List<OperationInfo> operations) { this.operations = operations; }
}
