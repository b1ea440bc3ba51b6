/*
 * The templates a new form can start from, or an error code and message.
 */
package kd.bos.designer.form;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 表单模板列表结果
 *
 */
@ApiModel
public class FormTemplateListResult implements Serializable {

    /**
     * Bumped only when the serialized form of this class changes incompatibly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Defaults to false on a fresh object; only success sets it true.
     */
    @ApiParam("是否成功")
    private boolean success;

    @ApiParam("错误码")
    private String errorCode;

    @ApiParam("结果消息")
    private String message;

    @ApiParam("模板列表")
    private List<FormTemplateInfo> templates;

    /**
     * Success leaves errorCode and message null and stores the list as passed, so an empty list
     * still counts as success.
     */
    public static FormTemplateListResult success(List<FormTemplateInfo> templates) {
        FormTemplateListResult result = new FormTemplateListResult();
        result.success = true;
        result.templates = templates;
        return result;
    }

    /**
     * Failure leaves templates null, so a caller checks isSuccess before reading getTemplates.
     */
    public static FormTemplateListResult fail(String errorCode, String message) {
        FormTemplateListResult result = new FormTemplateListResult();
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

    public List<FormTemplateInfo> getTemplates() {
        return templates;
    }
}
