/*
 * Response envelope for an operation-type listing. The success and fail factories each set the
 * flag and exactly one of message or operationTypes, leaving the other null. The public setters
 * still allow any combination.
 */
package kd.bos.designer.property.operation;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class OperationTypeListResult implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("是否成功")
    private boolean success;

    @ApiParam("结果消息")
    private String message;

    @ApiParam("可用操作类型列表")
    private List<OperationTypeDTO> operationTypes;

    /**
     * The list is stored as given and not copied, so later changes by the caller show through. A
     * null list gives success with null operationTypes.
     */
    public static OperationTypeListResult success(List<OperationTypeDTO> operationTypes) {
        OperationTypeListResult result = new OperationTypeListResult();
        result.success = true;
        result.operationTypes = operationTypes;
        return result;
    }

    /**
     * A failure leaves operationTypes null rather than empty, so readers must check success or
     * test for null before iterating.
     */
    public static OperationTypeListResult fail(String message) {
        OperationTypeListResult result = new OperationTypeListResult();
        result.success = false;
        result.message = message;
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<OperationTypeDTO> getOperationTypes() {
        return operationTypes;
    }

    public void setOperationTypes(List<OperationTypeDTO> operationTypes) {
        this.operationTypes = operationTypes;
    }
}
