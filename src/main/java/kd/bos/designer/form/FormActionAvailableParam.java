/*
 * Request body for the availability query, naming a form and an application. Both values must be
 * non-blank, which @Valid on the controller endpoint enforces before the service is called.
 */
package kd.bos.designer.form;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class FormActionAvailableParam implements Serializable {

    private static final long serialVersionUID = 1L;

    @NotBlank
    @ApiParam(value = "表单ID", required = true)
    private String formId;

    @NotBlank
    @ApiParam(value = "应用ID", required = true)
    private String bizAppId;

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
}
