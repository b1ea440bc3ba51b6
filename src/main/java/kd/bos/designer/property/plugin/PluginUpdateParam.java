/*
 * Carries a request to change a plugin that is already registered. formNumber, targetType,
 * className and, for operation plugins, operationKey locate the plugin, and description, enabled,
 * bizAppId and fpk hold the new values. Each new value stays null when the caller leaves it out.
 * Unlike registration, enabled has no default here, so a missing value can be told apart from
 * false.
 */
package kd.bos.designer.property.plugin;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 插件修改参数
 */
@ApiModel
public class PluginUpdateParam implements Serializable {

    private static final long serialVersionUID = 1L;

    @NotBlank
    @ApiParam(value = "表单编码", required = true, example = "test111_plugins")
    private String formNumber;

    @NotNull
    @ApiParam(value = "插件所在目标类型", required = true, example = "BILL_FORM")
    private PluginRegistrationParam.TargetType targetType;

    @NotBlank
    @ApiParam(value = "目标插件类全限定名", required = true, example = "kd.bos.plugin.sample.MyPlugin")
    private String className;

    @ApiParam(value = "操作Key，仅OPERATION类型需要", example = "save")
    private String operationKey;

    @ApiParam(value = "新的插件描述")
    private String description;

    /**
     * A null value means the caller gave no new value. This is the reading hasAnyUpdate relies on.
     */
    @ApiParam(value = "是否启用")
    private Boolean enabled;

    @ApiParam(value = "所属应用ID")
    private String bizAppId;

    @ApiParam(value = "脚本插件FPK标识")
    private String fpk;

    // Getters and Setters
    public String getFormNumber() { return formNumber; }
    public void setFormNumber(String formNumber) { this.formNumber = formNumber; }

    public PluginRegistrationParam.TargetType getTargetType() { return targetType; }
    public void setTargetType(PluginRegistrationParam.TargetType targetType) { this.targetType = targetType; }

    public String getClassName() { return className; }
    public void setClassName(String className) { this.className = className; }

    public String getOperationKey() { return operationKey; }
    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public Boolean getEnabled() { return enabled; }
    public void setEnabled(Boolean enabled) { this.enabled = enabled; }

    public String getBizAppId() { return bizAppId; }
    public void setBizAppId(String bizAppId) { this.bizAppId = bizAppId; }

    public String getFpk() { return fpk; }
    public void setFpk(String fpk) { this.fpk = fpk; }

    /**
     * 是否有任何属性需要更新
     */
    public boolean hasAnyUpdate() {
        // Looks only at the four changeable fields, with null meaning "not sent". For example,
        // enabled=false alone returns true because Boolean.FALSE is not null, and an empty-string
        // description also counts. A body that holds only the locating fields returns false.
        return description != null || enabled != null || bizAppId != null || fpk != null;
    }
}
