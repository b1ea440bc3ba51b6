/*
 * Request body for creating a form that inherits from an existing one. parentFormId names the form
 * to inherit from, and bizAppId and bizUnitId name where the new form goes. number and name
 * identify the new form. All five fields are @NotBlank, so the controller's @Valid rejects the
 * request before the service sees it.
 */
package kd.bos.designer.form;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class FormActionInheritParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The field is named parentFormId, not formId as in the other parameter types. Clients must
     * send it under this name.
     */
    @NotBlank
    @ApiParam(value = "父表单ID", required = true)
    private String parentFormId;

    @NotBlank
    @ApiParam(value = "目标应用ID", required = true)
    private String bizAppId;

    @NotBlank
    @ApiParam(value = "目标功能分组ID", required = true)
    private String bizUnitId;

    @NotBlank
    @ApiParam(value = "新表单编码", required = true)
    private String number;

    @NotBlank
    @ApiParam(value = "新表单名称", required = true)
    private String name;

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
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
