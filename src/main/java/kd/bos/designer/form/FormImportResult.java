/*
 * Carries the outcome of a form import back to the API caller. The two static factories build the
 * two shapes a result takes: success fills the form ID, number, app ID and function group ID, and
 * fail fills the error code and message. Every field also has a public setter, so a result can be
 * changed after it is created.
 */
package kd.bos.designer.form;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 表单导入结果。
 */
@ApiModel
public class FormImportResult implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("是否成功")
    private boolean success;

    @ApiParam("错误码")
    private String errorCode;

    @ApiParam("结果消息")
    private String message;

    @ApiParam("导入的表单ID")
    private String formId;

    @ApiParam("表单编码")
    private String number;

    @ApiParam("所属应用ID")
    private String bizAppId;

    @ApiParam("所属功能分组ID")
    private String bizUnitId;

    /**
     * Neither factory sets this field. It stays null unless setRuntimeError is called, so a
     * success result can also carry a runtime rebuild error.
     */
    @ApiParam("运行期重建失败原因")
    private String runtimeError;

    /**
     * errorCode, message and runtimeError are left null.
     */
    public static FormImportResult success(String formId, String number, String bizAppId, String bizUnitId) {
        FormImportResult result = new FormImportResult();
        result.success = true;
        result.formId = formId;
        result.number = number;
        result.bizAppId = bizAppId;
        result.bizUnitId = bizUnitId;
        return result;
    }

    /**
     * formId, number, bizAppId, bizUnitId and runtimeError are left null.
     */
    public static FormImportResult fail(String errorCode, String message) {
        FormImportResult result = new FormImportResult();
        result.success = false;
        result.errorCode = errorCode;
        result.message = message;
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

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

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getBizUnitId() {
        return bizUnitId;
    }

    public void setBizUnitId(String bizUnitId) {
        this.bizUnitId = bizUnitId;
    }

    public String getRuntimeError() {
        return runtimeError;
    }

    public void setRuntimeError(String runtimeError) {
        this.runtimeError = runtimeError;
    }
}
