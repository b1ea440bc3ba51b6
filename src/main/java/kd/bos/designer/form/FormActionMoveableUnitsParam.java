/*
 * Holds one required application ID as a serializable request body; @NotBlank makes a validator
 * reject a null, empty or whitespace-only value, and nothing else is checked here.
 */
package kd.bos.designer.form;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class FormActionMoveableUnitsParam implements Serializable {
    private static final long serialVersionUID = 1L;

    @NotBlank
    @ApiParam(value = "应用ID", required = true)
    private String bizAppId;

    public String getBizAppId() { return bizAppId; }

    public void setBizAppId(String bizAppId) { this.bizAppId = bizAppId; }
}
