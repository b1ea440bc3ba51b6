/*
 * Request body of the upload action: the file name (the controller accepts only .zip) and the
 * file's bytes as Base64 text, both required.
 */
package kd.bos.designer.form;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class FormUploadParam implements Serializable {
    private static final long serialVersionUID = 1L;

    @NotBlank
    @ApiParam(value = "文件名（.zip）", required = true, example = "demo_order.zip")
    private String fileName;

    @NotBlank
    @ApiParam(value = "文件内容（Base64）", required = true)
    private String fileContent;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileContent() {
        return fileContent;
    }

    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;
    }
}
