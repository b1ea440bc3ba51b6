/*
 * Request body for switching a form on or off. It pairs a non-blank formId with the desired target
 * state.
 */
package kd.bos.designer.form;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class FormActionEnableDisableParam implements Serializable {

    private static final long serialVersionUID = 1L;

    @NotBlank
    @ApiParam(value = "表单ID", required = true)
    private String formId;

    @NotNull
    @ApiParam(value = "目标状态: true=启用, false=禁用", required = true)
    private Boolean enabled;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
