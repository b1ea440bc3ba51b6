/*
 * Request body for extending a form into a target application and function group. Unlike copy and
 * inherit, it takes no new number or name, only the source form and where to place the extension.
 */
package kd.bos.designer.form;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class FormActionExtendParam implements Serializable {

    private static final long serialVersionUID = 1L;

    @NotBlank
    @ApiParam(value = "源表单ID", required = true)
    private String formId;

    @NotBlank
    @ApiParam(value = "目标应用ID", required = true)
    private String bizAppId;

    @NotBlank
    @ApiParam(value = "目标功能分组ID", required = true)
    private String bizUnitId;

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
}
