/*
 * Request body shared by both template endpoints. It carries the model type to match, an optional
 * locale and, for business templates only, an app given by ID or by number. The service checks the
 * format of any non-blank app field before lookup and uses bizAppId when both are present.
 */
package kd.bos.designer.form;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class FormTemplateParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The service checks this again for blank. It is matched as a substring, so a value such as
     * BillFormModel also matches longer type names that contain it.
     */
    @NotBlank
    @ApiParam(value = "模型类型，如 BillFormModel、BaseFormModel、DynamicFormModel、ReportFormModel、MobileFormModel 等", required = true, example = "BillFormModel")
    private String modelType;

    @ApiParam(value = "语言标识，可选，默认使用当前语言环境，如 zh_CN、en_US", example = "zh_CN")
    private String localeId;

    @ApiParam(value = "应用ID，获取业务模板时必填，与bizAppNumber二选一，优先使用bizAppId", example = "IFL734JG740")
    private String bizAppId;

    @ApiParam(value = "应用编码，获取业务模板时与bizAppId二选一", example = "kdec_contract")
    private String bizAppNumber;

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getLocaleId() {
        return localeId;
    }

    public void setLocaleId(String localeId) {
        this.localeId = localeId;
    }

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
}
