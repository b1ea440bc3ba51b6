/*
 * Outcome of the form actions that create or change one form (extend, inherit, copy,
 * layout): the form's id and number, with its name, app and group where the action made a new
 * form, or an error code and message.
 */
package kd.bos.designer.form;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 表单操作结果
 *
 */
@ApiModel
public class FormActionResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * No setters: each field is fixed by one of the factories, and every field a factory does not
     * touch keeps its default, null or false.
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
     * Filled only by the five-argument success; the two-argument success leaves name, bizAppId and
     * bizUnitId null.
     */
    @ApiParam("表单名称")
    private String name;

    @ApiParam("所属应用ID")
    private String bizAppId;

    /**
     * The group the service placed the new form in through its unit relation row.
     */
    @ApiParam("所属功能分组ID")
    private String bizUnitId;

    /**
     * Records only id and number; the five-argument form is the one to use when the caller also
     * needs the new form's name and place.
     */
    public static FormActionResult success(String formId, String number) {
        FormActionResult result = new FormActionResult();
        result.success = true;
        result.formId = formId;
        result.number = number;
        return result;
    }

    /**
     * The service builds this after the new form is saved and placed in its group.
     */
    public static FormActionResult success(String formId, String number, String name, String bizAppId, String bizUnitId) {
        FormActionResult result = new FormActionResult();
        result.success = true;
        result.formId = formId;
        result.number = number;
        result.name = name;
        result.bizAppId = bizAppId;
        result.bizUnitId = bizUnitId;
        return result;
    }

    /**
     * All form fields stay null; the code tells which step failed, for example FORM_NOT_FOUND or
     * PARAM_INVALID.
     */
    public static FormActionResult fail(String errorCode, String message) {
        FormActionResult result = new FormActionResult();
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

    public String getName() {
        return name;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public String getBizUnitId() {
        return bizUnitId;
    }
}
