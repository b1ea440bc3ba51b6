/*
 * Outcome of exporting a form: the temporary URL of the zip of its metadata files, which the
 * import action reads back, with the file name and the form.
 */
package kd.bos.designer.form;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 表单导出结果
 *
 */
@ApiModel
public class FormExportResult implements Serializable {

    private static final long serialVersionUID = 1L;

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
     * Only success() fills fileUrl and fileName, so both are null when the export failed.
     */
    @ApiParam("导出文件地址")
    private String fileUrl;

    @ApiParam("导出文件名")
    private String fileName;

    /**
     * All four parameters are Strings, so passing them out of order (for example fileName before
     * fileUrl) compiles silently and swaps the fields.
     */
    public static FormExportResult success(String formId, String number, String fileUrl, String fileName) {
        FormExportResult result = new FormExportResult();
        result.success = true;
        result.formId = formId;
        result.number = number;
        result.fileUrl = fileUrl;
        result.fileName = fileName;
        return result;
    }

    /**
     * formId, number, fileUrl and fileName keep their null defaults, so a failed export never
     * exposes a file location.
     */
    public static FormExportResult fail(String errorCode, String message) {
        FormExportResult result = new FormExportResult();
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
     * Only fail() sets the message, so a successful export always returns null here.
     * FormDeleteResult differs, because one of its success overloads can carry a message.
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

    public String getFileUrl() {
        return fileUrl;
    }

    public String getFileName() {
        return fileName;
    }
}
