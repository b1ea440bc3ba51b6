/*
 * Carries the request body for adding one operation to a form's metadata. Four required strings
 * give the form, the new operation's key, its display name and its type, and the other fields are
 * optional settings. Bean validation enforces only those four @NotBlank fields, and optional
 * values stay null when omitted. The list and map fields are passed through as loose structures;
 * this class does not type or check their entries.
 */
package kd.bos.designer.property.operation;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * add 添加操作入参
 *
 */
@ApiModel
public class OperationAddParam implements Serializable {

    private static final long serialVersionUID = 1L;

    @NotBlank
    @ApiParam(value = "表单编码", required = true, example = "test111_plugins")
    private String formNumber;

    /** 操作标识 */
    @NotBlank
    @ApiParam(value = "操作Key", required = true, example = "myoperation")
    private String operationKey;

    /** 操作名称 */
    @NotBlank
    @ApiParam(value = "操作名称", required = true, example = "自定义操作")
    private String operationName;

    /** 操作类型 */
    @NotBlank
    @ApiParam(value = "操作类型", required = true, example = "donothing")
    private String operationType;

    /** 操作前确认弹窗提示 */
    @ApiParam(value = "操作前确认提示", example = "确认执行此操作？")
    private String confirmMsg;

    /** 操作成功提示 */
    @ApiParam(value = "操作成功后提示", example = "操作执行成功")
    private String successMsg;

    /** 是否启用操作日志 */
    @ApiParam(value = "是否启用操作日志", example = "false")
    private Boolean logEnable;

    /** 是否记录操作原因 */
    @ApiParam(value = "是否记录操作原因", example = "false")
    private Boolean opMessageEnable;

    /** 是否开启保存后提交（仅submit类型操作有效） */
    @ApiParam(value = "是否开启保存后提交（仅submit类型操作有效）", example = "false")
    private Boolean saveAndSubmit;

    /**
     * Nothing here checks that permissionItemId or permissionItemName is given, or chooses between
     * them when both are set; the empty example shows the ID may be left out.
     */
    @ApiParam(value = "权限项ID", example = "")
    private String permissionItemId;

    @ApiParam(value = "权限项名称（与permissionItemId二选一，如'提交'、'审核'），见权限项清单", example = "提交")
    private String permissionItemName;

    /**
     * 操作插件列表
     * <p>每个元素为 Map，包含 ClassName / Description / Enabled 等属性
     */
    @ApiParam(value = "操作插件列表，每个元素包含 ClassName/Description/Enabled 等属性")
    private List<Map<String, Object>> plugins;

    /**
     * 校验规则列表
     * <p>每个元素为校验规则的序列化Map
     */
    @ApiParam(value = "校验规则列表，每个元素为校验规则的序列化Map")
    private List<Map<String, Object>> validations;

    /** 操作后刷新字段ID列表 */
    @ApiParam(value = "操作后刷新字段ID列表")
    private List<String> refreshFieldIds;

    /** 操作参数（Map格式，不同操作类型对应不同的参数结构） */
    @ApiParam(value = "操作参数，不同操作类型对应不同的参数结构，以Map形式传入")
    private Map<String, Object> parameter;

    /** 操作业务规则列表（服务端服务），每个元素为OpBizRuleElement的序列化Map，仅实体操作有效 */
    @ApiParam(value = "操作业务规则列表（服务端服务），每个元素为OpBizRuleElement的序列化Map，仅实体操作有效")
    private List<Map<String, Object>> opBizRules;

    /**
     * Accessors return the stored references directly, so a caller that edits a returned list or
     * map also changes this param.
     */
    public String getFormNumber() {
        return formNumber;
    }

    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getConfirmMsg() {
        return confirmMsg;
    }

    public void setConfirmMsg(String confirmMsg) {
        this.confirmMsg = confirmMsg;
    }

    public String getSuccessMsg() {
        return successMsg;
    }

    public void setSuccessMsg(String successMsg) {
        this.successMsg = successMsg;
    }

    /**
     * Boolean wrappers let a caller leave a flag out: null means the flag was not sent, which
     * differs from an explicit false.
     */
    public Boolean getLogEnable() {
        return logEnable;
    }

    public void setLogEnable(Boolean logEnable) {
        this.logEnable = logEnable;
    }

    public Boolean getOpMessageEnable() {
        return opMessageEnable;
    }

    public void setOpMessageEnable(Boolean opMessageEnable) {
        this.opMessageEnable = opMessageEnable;
    }

    /**
     * This class accepts saveAndSubmit with any operationType; it never compares the two.
     */
    public Boolean getSaveAndSubmit() {
        return saveAndSubmit;
    }

    public void setSaveAndSubmit(Boolean saveAndSubmit) {
        this.saveAndSubmit = saveAndSubmit;
    }

    public String getPermissionItemId() {
        return permissionItemId;
    }

    public void setPermissionItemId(String permissionItemId) {
        this.permissionItemId = permissionItemId;
    }

    public String getPermissionItemName() {
        return permissionItemName;
    }

    public void setPermissionItemName(String permissionItemName) {
        this.permissionItemName = permissionItemName;
    }

    /**
     * Each plugin map is untyped, so keys such as ClassName or Enabled are not checked here, and a
     * null list stays distinct from an empty one.
     */
    public List<Map<String, Object>> getPlugins() {
        return plugins;
    }

    public void setPlugins(List<Map<String, Object>> plugins) {
        this.plugins = plugins;
    }

    public List<Map<String, Object>> getValidations() {
        return validations;
    }

    public void setValidations(List<Map<String, Object>> validations) {
        this.validations = validations;
    }

    /**
     * Duplicate or unknown field IDs pass through as given; the list is neither deduplicated nor
     * checked against the form.
     */
    public List<String> getRefreshFieldIds() {
        return refreshFieldIds;
    }

    public void setRefreshFieldIds(List<String> refreshFieldIds) {
        this.refreshFieldIds = refreshFieldIds;
    }

    /**
     * The shape of the parameter map depends on operationType, but this class never checks one
     * against the other.
     */
    public Map<String, Object> getParameter() {
        return parameter;
    }

    public void setParameter(Map<String, Object> parameter) {
        this.parameter = parameter;
    }

    /**
     * Accepted with any operation type as well; nothing in this class limits opBizRules to entity
     * operations.
     */
    public List<Map<String, Object>> getOpBizRules() {
        return opBizRules;
    }

    public void setOpBizRules(List<Map<String, Object>> opBizRules) {
        this.opBizRules = opBizRules;
    }
}
