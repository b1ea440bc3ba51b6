/*
 * Outcome of moving a form to another function group of its app: the form and the groups it
 * left and joined.
 */
package kd.bos.designer.form;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 表单移动结果
 *
 */
@ApiModel
public class FormActionMoveResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * No setters: each field is fixed by success or fail, and the fields of the other path stay
     * null (success stays false on fail).
     */
    @ApiParam("是否成功")
    private boolean success;

    @ApiParam("错误码")
    private String errorCode;

    @ApiParam("结果消息")
    private String message;

    @ApiParam("表单ID")
    private String formId;

    /**
     * The form's own number; a move does not change it.
     */
    @ApiParam("表单编码")
    private String number;

    /**
     * The group the form's relation row named before the move; the service refuses a move into
     * this same group, so the two differ in every success it builds.
     */
    @ApiParam("原功能分组ID")
    private String sourceBizUnitId;

    @ApiParam("目标功能分组ID")
    private String targetBizUnitId;

    /**
     * The service calls this only after the relation row has been saved with the target group,
     * passing the form's number as read before the move.
     */
    public static FormActionMoveResult success(String formId, String number, String sourceBizUnitId, String targetBizUnitId) {
        FormActionMoveResult result = new FormActionMoveResult();
        result.success = true;
        result.formId = formId;
        result.number = number;
        result.sourceBizUnitId = sourceBizUnitId;
        result.targetBizUnitId = targetBizUnitId;
        return result;
    }

    public static FormActionMoveResult fail(String errorCode, String message) {
        FormActionMoveResult result = new FormActionMoveResult();
        result.success = false;
        result.errorCode = errorCode;
        result.message = message;
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public String getFormId() {
        return formId;
    }

    public String getNumber() {
        return number;
    }

    public String getSourceBizUnitId() {
        return sourceBizUnitId;
    }

    public String getTargetBizUnitId() {
        return targetBizUnitId;
    }
}
