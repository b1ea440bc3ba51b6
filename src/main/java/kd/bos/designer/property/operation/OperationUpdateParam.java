/*
 * Request body for changing an existing operation on a form. formNumber and operationKey pick the
 * target, and every other field is an optional new value. A field left null means keep the current
 * value, which is why the flags use Boolean rather than boolean. hasAnyUpdate tells whether the
 * request carries any change at all.
 */
package kd.bos.designer.property.operation;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 修改操作请求参数对象（用于OpenAPI，有类型POJO）
 * <p>
 * 支持修改多个属性，只需传入需要变更的字段，未传入（null）的字段不修改。
 */
@ApiModel
public class OperationUpdateParam implements Serializable {

    private static final long serialVersionUID = 1L;

    @NotBlank
    @ApiParam(value = "表单编码", required = true, example = "test111_plugins")
    private String formNumber;

    @NotBlank
    @ApiParam(value = "目标操作Key", required = true, example = "myoperation")
    private String operationKey;

    @ApiParam(value = "新操作名称", example = "修改后的操作名称")
    private String operationName;

    @ApiParam(value = "新操作类型", example = "donothing")
    private String operationType;

    /**
     * A null value means the prompt is left unchanged. The common property schema says an empty
     * value means no confirm dialog, so clearing a prompt takes an empty string rather than null.
     */
    @ApiParam(value = "操作前确认提示", example = "确认执行此操作？")
    private String confirmMsg;

    @ApiParam(value = "操作成功后提示", example = "操作执行成功")
    private String successMsg;

    /**
     * The Boolean wrapper gives three states: null for unchanged, and true or false for an
     * explicit new value. The same holds for opMessageEnable and saveAndSubmit.
     */
    @ApiParam(value = "是否启用操作日志")
    private Boolean logEnable;

    @ApiParam(value = "是否记录操作原因")
    private Boolean opMessageEnable;

    @ApiParam(value = "是否开启保存后提交（仅submit类型操作有效）")
    private Boolean saveAndSubmit;

    @ApiParam(value = "权限项ID")
    private String permissionItemId;

    @ApiParam(value = "权限项名称（与permissionItemId二选一，如'提交'、'审核'），见权限项清单")
    private String permissionItemName;

    /**
     * For the list fields null means unchanged. An empty list is non-null, however, so it counts
     * as an update in hasAnyUpdate.
     */
    @ApiParam(value = "操作插件列表，每个元素包含 ClassName/Description/Enabled 等属性")
    private List<Map<String, Object>> plugins;

    @ApiParam(value = "校验规则列表，每个元素为校验规则的序列化Map")
    private List<Map<String, Object>> validations;

    @ApiParam(value = "操作后刷新字段ID列表")
    private List<String> refreshFieldIds;

    /**
     * A free-form map whose accepted keys depend on the operation type.
     * OperationTypeSchemaRegistry.get gives the schema for that type's parameter map, and nothing
     * in this class checks the keys against it.
     */
    @ApiParam(value = "操作参数，不同操作类型对应不同的参数结构，以Map形式传入")
    private Map<String, Object> parameter;

    @ApiParam(value = "操作业务规则列表（服务端服务），每个元素为OpBizRuleElement的序列化Map，仅实体操作有效")
    private List<Map<String, Object>> opBizRules;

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

    public List<String> getRefreshFieldIds() {
        return refreshFieldIds;
    }

    public void setRefreshFieldIds(List<String> refreshFieldIds) {
        this.refreshFieldIds = refreshFieldIds;
    }

    public Map<String, Object> getParameter() {
        return parameter;
    }

    public void setParameter(Map<String, Object> parameter) {
        this.parameter = parameter;
    }

    public List<Map<String, Object>> getOpBizRules() {
        return opBizRules;
    }

    public void setOpBizRules(List<Map<String, Object>> opBizRules) {
        this.opBizRules = opBizRules;
    }

    /**
     * 判断是否有任何需要修改的属性
     *
     * @return 是否有修改内容
     */
    public boolean hasAnyUpdate() {
        // formNumber and operationKey are left out because they only identify the target. Any
        // non-null value counts, even an empty string, false or an empty list. For example,
        // logEnable = false with everything else null returns true.
        return operationName != null
                || operationType != null
                || confirmMsg != null
                || successMsg != null
                || logEnable != null
                || opMessageEnable != null
                || saveAndSubmit != null
                || permissionItemId != null
                || permissionItemName != null
                || plugins != null
                || validations != null
                || refreshFieldIds != null
                || parameter != null
                || opBizRules != null;
    }
}
