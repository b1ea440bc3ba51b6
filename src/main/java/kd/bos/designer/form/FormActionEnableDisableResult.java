/*
 * Outcome of enabling or disabling a form: the form and the state it now has.
 */
package kd.bos.designer.form;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 表单启用/禁用结果
 *
 */
@ApiModel
public class FormActionEnableDisableResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * There are no setters, so every field is fixed by the factory that built the object.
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
     * Set only by success, from the flag the service just saved; on a failed result it stays
     * false, which does not mean the form is disabled.
     */
    @ApiParam("当前是否启用")
    private boolean enabled;

    /**
     * Error code and message stay null on a success, so callers branch on isSuccess rather than on
     * errorCode.
     */
    public static FormActionEnableDisableResult success(String formId, boolean enabled) {
        FormActionEnableDisableResult result = new FormActionEnableDisableResult();
        result.success = true;
        result.formId = formId;
        result.enabled = enabled;
        return result;
    }

    /**
     * Leaves formId null and enabled false; the message is returned to the caller as given.
     */
    public static FormActionEnableDisableResult fail(String errorCode, String message) {
        FormActionEnableDisableResult result = new FormActionEnableDisableResult();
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

    public boolean isEnabled() {
        return enabled;
    }
}
