/*
 * Carries the request for creating a KingScript script record; the controller's createScript
 * endpoint validates it and passes it to ScriptCreationService. Five fields are required by
 * annotation, and description and scriptContent are optional and stay null when omitted.
 * targetType comes from the same enum the plugin requests use.
 */
package kd.bos.designer.property.plugin;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 脚本创建参数
 * <p>
 * 用于创建KingScript脚本的入参。
 * 必填 bizAppId、targetType、formNumber、scriptNumber 和 scriptName，
 * 其他信息（formId、bizUnitId、模板）将自动推导。
 * </p>
 */
@ApiModel
public class ScriptCreationParam implements Serializable {

    private static final long serialVersionUID = 1L;

    @NotBlank
    @ApiParam(value = "脚本所属应用ID", required = true, example = "3550HT1GH/VX")
    private String bizAppId;

    @NotBlank
    @ApiParam(value = "关联表单编码（用于推导formId和bizUnitId）", required = true, example = "sal_order")
    private String formNumber;

    @NotBlank
    @ApiParam(value = "脚本编码（仅字母、数字、下划线）", required = true, example = "my_form_plugin")
    private String scriptNumber;

    @NotBlank
    @ApiParam(value = "脚本名称", required = true, example = "销售订单表单插件")
    private String scriptName;

    /**
     * Uses the same TargetType enum as the plugin requests and the queryAvailableScripts endpoint.
     */
    @NotNull
    @ApiParam(value = "脚本目标类型（用于推导scriptType和模板）", required = true, example = "BILL_FORM")
    private PluginRegistrationParam.TargetType targetType;

    @ApiParam(value = "脚本描述", example = "自定义逻辑")
    private String description;

    /**
     * No default is assigned, so an omitted value is null here.
     */
    @ApiParam(value = "脚本源代码。不传则使用系统模板初始化")
    private String scriptContent;

    // Getters and Setters
    public String getBizAppId() { return bizAppId; }
    public void setBizAppId(String bizAppId) { this.bizAppId = bizAppId; }

    public String getFormNumber() { return formNumber; }
    public void setFormNumber(String formNumber) { this.formNumber = formNumber; }

    public String getScriptNumber() { return scriptNumber; }
    public void setScriptNumber(String scriptNumber) { this.scriptNumber = scriptNumber; }

    public String getScriptName() { return scriptName; }
    public void setScriptName(String scriptName) { this.scriptName = scriptName; }

    public PluginRegistrationParam.TargetType getTargetType() { return targetType; }
    public void setTargetType(PluginRegistrationParam.TargetType targetType) { this.targetType = targetType; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getScriptContent() { return scriptContent; }
    public void setScriptContent(String scriptContent) { this.scriptContent = scriptContent; }
}
