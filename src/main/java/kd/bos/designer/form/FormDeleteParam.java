/*
 * Holds the request body for deleting a form: the required form ID, the application given by
 * either ID or number, and an optional function group ID. Only formId is marked @NotBlank, so a
 * validator lets every other field be null.
 */
package kd.bos.designer.form;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class FormDeleteParam implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Neither application field is required here, so a request may omit both; choosing between
     * them, bizAppId first per its description, is left to the code that reads this object.
     */
    @ApiParam(value = "应用ID，与bizAppNumber二选一，优先使用bizAppId", example = "IFL734JG740")
    private String bizAppId;

    @ApiParam(value = "应用编码，与bizAppId二选一", example = "kdec_contract")
    private String bizAppNumber;

    @NotBlank
    @ApiParam(value = "表单ID", required = true, example = "GKP19F3Q580")
    private String formId;

    @ApiParam(value = "功能分组ID，可选，不传则自动查找", example = "V3R27LK4X90")
    private String bizUnitId;

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }

    public void setBizAppNumber(String bizAppNumber) {
        this.bizAppNumber = bizAppNumber;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getBizUnitId() {
        return bizUnitId;
    }

    public void setBizUnitId(String bizUnitId) {
        this.bizUnitId = bizUnitId;
    }
}
