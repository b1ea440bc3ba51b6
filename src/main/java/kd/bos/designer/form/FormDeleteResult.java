/*
 * Outcome of deleting a form: the deleted form's id and number, with a message when the delete
 * succeeded but reported a problem, or an error code and message.
 */
package kd.bos.designer.form;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 表单删除结果
 *
 */
@ApiModel
public class FormDeleteResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Set true by both success overloads and false by fail(); with the implicit constructor it
     * stays false.
     */
    @ApiParam("是否成功")
    private boolean success;

    @ApiParam("错误码")
    private String errorCode;

    @ApiParam("结果消息")
    private String message;

    @ApiParam("表单ID")
    private String formId;

    @ApiParam("表单编码")
    private String number;

    /**
     * This overload leaves message null. Use the three-argument overload when a successful delete
     * must still report text.
     */
    public static FormDeleteResult success(String formId, String number) {
        FormDeleteResult result = new FormDeleteResult();
        result.success = true;
        result.formId = formId;
        result.number = number;
        return result;
    }

    /**
     * Sets a message while success is true, so a non-null message alone does not mean the delete
     * failed.
     */
    public static FormDeleteResult success(String formId, String number, String message) {
        FormDeleteResult result = new FormDeleteResult();
        result.success = true;
        result.formId = formId;
        result.number = number;
        result.message = message;
        return result;
    }

    /**
     * formId and number stay null on failure, so only errorCode and message describe the outcome.
     */
    public static FormDeleteResult fail(String errorCode, String message) {
        FormDeleteResult result = new FormDeleteResult();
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

    /**
     * This can be non-null for both successful and failed results, so decide the outcome with
     * isSuccess(), not with this value.
     */
    public String getMessage() {
        return message;
    }

    public String getFormId() {
        return formId;
    }

    public String getNumber() {
        return number;
    }
}
