/*
 * Outcome of uploading an import file: the temporary URL the file was stored under and its
 * name. The upload endpoint reports its failures itself, so only success is built here.
 */
package kd.bos.designer.form;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 文件上传结果
 *
 */
@ApiModel
public class FormUploadResult implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("是否成功")
    private boolean success;

    @ApiParam("错误码")
    private String errorCode;

    @ApiParam("结果消息")
    private String message;

    @ApiParam("文件地址")
    private String fileUrl;

    @ApiParam("文件名")
    private String fileName;

    public static FormUploadResult success(String fileUrl, String fileName) {
        FormUploadResult result = new FormUploadResult();
        result.success = true;
        result.fileUrl = fileUrl;
        result.fileName = fileName;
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

    public String getFileUrl() {
        return fileUrl;
    }

    public String getFileName() {
        return fileName;
    }
}
