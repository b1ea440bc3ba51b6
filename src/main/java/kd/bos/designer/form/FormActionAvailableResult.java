/*
 * Outcome of the availability query. A success carries a map of per-action availability; a failure
 * carries an error code and message. The controller reads only isSuccess, errorCode and message to
 * choose its response, and returns the whole object on success.
 */
package kd.bos.designer.form;

import java.io.Serializable;
import java.util.Map;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class FormActionAvailableResult implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("是否成功")
    private boolean success;

    @ApiParam("错误码")
    private String errorCode;

    @ApiParam("结果消息")
    private String message;

    /**
     * The map is keyed by action name, one ActionAvailability per key. success stores the caller's
     * map reference directly, without copying it.
     */
    @ApiParam("操作可用性，包含 view、extend、inherit、enableDisable、copy、export、import")
    private Map<String, ActionAvailability> actions;

    /**
     * Leaves errorCode and message null. A successful result therefore carries no message.
     */
    public static FormActionAvailableResult success(Map<String, ActionAvailability> actions) {
        FormActionAvailableResult result = new FormActionAvailableResult();
        result.success = true;
        result.actions = actions;
        return result;
    }

    /**
     * Leaves actions null. Callers must check isSuccess before reading getActions.
     */
    public static FormActionAvailableResult fail(String errorCode, String message) {
        FormActionAvailableResult result = new FormActionAvailableResult();
        result.success = false;
        result.errorCode = errorCode;
        result.message = message;
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * The public setters can change fields independently. A result could end up marked successful
     * while still holding an errorCode.
     */
    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Map<String, ActionAvailability> getActions() {
        return actions;
    }

    public void setActions(Map<String, ActionAvailability> actions) {
        this.actions = actions;
    }
}
