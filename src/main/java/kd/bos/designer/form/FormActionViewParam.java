/*
 * Request body of the view action: the form whose inheritance and extension chain is shown, and
 * the app it is viewed from.
 */
package kd.bos.designer.form;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class FormActionViewParam implements Serializable {
    private static final long serialVersionUID = 1L;

    @NotBlank
    @ApiParam(value = "表单ID", required = true)
    private String formId;

    @ApiParam("应用ID")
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
