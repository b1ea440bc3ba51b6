/*
 * Request model for the extend-form pre-check, carrying the source form ID and the current
 * application ID, both marked required.
 */
package kd.bos.designer.form;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class ExtendFormPreCheckParam implements Serializable {

    private static final long serialVersionUID = 1L;

    @NotBlank
    @ApiParam(value = "源表单ID", required = true)
    private String formId;

    @NotBlank
    @ApiParam(value = "当前应用ID", required = true)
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
