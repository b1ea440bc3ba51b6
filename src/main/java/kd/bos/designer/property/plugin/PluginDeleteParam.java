/*
 * Carries the request body for deleting a plugin. formNumber, targetType and className identify
 * the plugin, and operationKey adds the operation for operation plugins. The controller's delete
 * endpoint checks these constraints through @Valid.
 */
package kd.bos.designer.property.plugin;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 插件删除参数
 */
@ApiModel
public class PluginDeleteParam implements Serializable {

    private static final long serialVersionUID = 1L;

    @NotBlank
    @ApiParam(value = "表单编码", required = true, example = "test111_plugins")
    private String formNumber;

    /**
     * Uses the same TargetType enum as the registration, update and script requests, so all of
     * them name targets the same way.
     */
    @NotNull
    @ApiParam(value = "插件所在目标类型", required = true, example = "BILL_FORM")
    private PluginRegistrationParam.TargetType targetType;

    @NotBlank
    @ApiParam(value = "要删除的插件类全限定名", required = true, example = "kd.bos.plugin.sample.MyPlugin")
    private String className;

    /**
     * No constraint ties this field to targetType, so validation accepts a missing value even when
     * the target is OPERATION.
     */
    @ApiParam(value = "操作Key，仅OPERATION类型需要", example = "save")
    private String operationKey;

    // Getters and Setters
    public String getFormNumber() { return formNumber; }
    public void setFormNumber(String formNumber) { this.formNumber = formNumber; }

    public PluginRegistrationParam.TargetType getTargetType() { return targetType; }
    public void setTargetType(PluginRegistrationParam.TargetType targetType) { this.targetType = targetType; }

    public String getClassName() { return className; }
    public void setClassName(String className) { this.className = className; }

    public String getOperationKey() { return operationKey; }
    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }
}
