/*
 * Holds the request body for moving a form into another function group: the form ID, its
 * application ID and the target group ID. All three are strings marked @NotBlank, so a validator
 * rejects null, empty or whitespace-only values; the class itself only stores them.
 */
package kd.bos.designer.form;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class FormActionMoveParam implements Serializable {
    private static final long serialVersionUID = 1L;

    @NotBlank
    @ApiParam(value = "表单ID", required = true)
    private String formId;

    @NotBlank
    @ApiParam(value = "表单所属应用ID", required = true)
    private String bizAppId;

    @NotBlank
    @ApiParam(value = "目标功能分组ID", required = true)
    private String targetBizUnitId;

    public String getFormId() { return formId; }

    public void setFormId(String formId) { this.formId = formId; }

    public String getBizAppId() { return bizAppId; }

    public void setBizAppId(String bizAppId) { this.bizAppId = bizAppId; }

    public String getTargetBizUnitId() { return targetBizUnitId; }

    public void setTargetBizUnitId(String targetBizUnitId) { this.targetBizUnitId = targetBizUnitId; }
}
