/*
 * Request body for copying a form. formId names the source form, bizAppId and bizUnitId name the
 * target application and function group, and number and name identify the new form. Every field is
 * @NotBlank, so a missing or whitespace-only value fails validation before the service runs.
 */
package kd.bos.designer.form;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class FormActionCopyParam implements Serializable {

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

    /**
     * The number is for the new form. It is distinct from the source formId.
     */
    @NotBlank
    @ApiParam(value = "新表单编码", required = true)
    private String number;

    @NotBlank
    @ApiParam(value = "新表单名称", required = true)
    private String name;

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

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
