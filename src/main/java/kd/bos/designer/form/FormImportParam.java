/*
 * Holds the request inputs for importing a form: the URL of a file already placed in the temporary
 * file cache, and the target app and function group IDs. All three are marked required and
 * non-blank by their annotations, and the accessors do no checks.
 */
package kd.bos.designer.form;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 表单导入参数。
 */
@ApiModel
public class FormImportParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This carries only the URL; the file itself must already be in TempFileCache.
     */
    @NotBlank
    @ApiParam(value = "TempFileCache中的文件URL", required = true)
    private String fileUrl;

    @NotBlank
    @ApiParam(value = "目标应用ID", required = true)
    private String bizAppId;

    @NotBlank
    @ApiParam(value = "目标功能分组ID", required = true)
    private String bizUnitId;

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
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
}
