/*
 * Holds the request inputs for exporting a form: the form, app and function group IDs, each marked
 * required and non-blank by its annotations, plus an optional flag for including layouts. The
 * getters and setters are plain accessors with no checks of their own.
 */
package kd.bos.designer.form;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 表单导出参数。
 */
@ApiModel
public class FormExportParam implements Serializable {

    private static final long serialVersionUID = 1L;

    @NotBlank
    @ApiParam(value = "表单ID", required = true)
    private String formId;

    @NotBlank
    @ApiParam(value = "应用ID", required = true)
    private String bizAppId;

    @NotBlank
    @ApiParam(value = "功能分组ID", required = true)
    private String bizUnitId;

    /**
     * This is a Boolean wrapper that defaults to false. A caller can still set it to null, and
     * unboxing that value throws a NullPointerException.
     */
    @ApiParam("是否包含布局，默认false")
    private Boolean includeLayouts = false;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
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

    public Boolean getIncludeLayouts() {
        return includeLayouts;
    }

    public void setIncludeLayouts(Boolean includeLayouts) {
        this.includeLayouts = includeLayouts;
    }
}
