/*
 * Describes one plugin to attach to a form's metadata and defines the two enums that the delete,
 * update and script-creation requests also use. TargetType says where the plugin goes, PluginType
 * says whether className is a Java class or a script path, and fpk links a script plugin to its
 * script record. Unset optional fields keep their defaults: enabled is true and pluginType is
 * JAVA. So a body naming only formNumber, className and targetType describes an enabled Java
 * plugin.
 */
package kd.bos.designer.property.plugin;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 插件注册参数
 */
@ApiModel
public class PluginRegistrationParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 插件类型枚举
     */
    public enum PluginType {
        /** Java插件（默认） */
        JAVA(0),
        /** KingScript脚本插件 */
        KINGSCRIPT(4);

        /**
         * The codes are not the ordinals: KINGSCRIPT has ordinal 1 but code 4. Callers that need
         * this number must use getCode, not ordinal().
         */
        private final int code;

        PluginType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * 目标类型枚举
     */
    public enum TargetType {
        BILL_FORM,              // 单据表单
        LIST_FORM,              // 列表表单
        MOBILE_BILL_FORM,       // 移动单据
        MOBILE_LIST_FORM,       // 移动列表
        OPERATION,              // 操作插件（需要operationKey）
        BASEDATA_CONTROLLER     // 基础资料Controller
    }

    @NotBlank
    @ApiParam(value = "表单编码", required = true, example = "test111_plugins")
    private String formNumber;

    @NotBlank
    @ApiParam(value = "插件类名。Java插件为全限定类名，脚本插件为脚本路径（如 @cosmic/xxx/xxx.ts）", required = true, example = "kd.bos.plugin.sample.MyPlugin")
    private String className;

    @ApiParam(value = "插件描述", example = "自定义表单插件")
    private String description;

    /**
     * It defaults to true, but as a Boolean it can still be set to null through setEnabled, so
     * readers of getEnabled must allow for null.
     */
    @ApiParam(value = "是否启用", example = "true")
    private Boolean enabled = true;

    @ApiParam(value = "所属应用ID")
    private String bizAppId;

    @NotNull
    @ApiParam(value = "注册目标类型", required = true, example = "BILL_FORM")
    private TargetType targetType;

    @ApiParam(value = "操作Key，仅OPERATION类型需要", example = "save")
    private String operationKey;

    /**
     * Defaults to JAVA when not set. No annotation requires it, so setPluginType(null) leaves it
     * null.
     */
    @ApiParam(value = "插件类型：JAVA(默认)、KINGSCRIPT(KS脚本插件)", example = "JAVA")
    private PluginType pluginType = PluginType.JAVA;

    @ApiParam(value = "脚本插件FPK标识（ide_pluginscript记录ID），脚本插件时必填", example = "qvHoqRoQ")
    private String fpk;

    /**
     * Leaves every field at its declared default.
     */
    public PluginRegistrationParam() {
    }

    public PluginRegistrationParam(TargetType targetType, String className, String description) {
        this.targetType = targetType;
        this.className = className;
        this.description = description;
    }

    // Getters and Setters
    public String getFormNumber() {
        return formNumber;
    }

    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public TargetType getTargetType() {
        return targetType;
    }

    public void setTargetType(TargetType targetType) {
        this.targetType = targetType;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public PluginType getPluginType() {
        return pluginType;
    }

    public void setPluginType(PluginType pluginType) {
        this.pluginType = pluginType;
    }

    public String getFpk() {
        return fpk;
    }

    public void setFpk(String fpk) {
        this.fpk = fpk;
    }
}
