/*
 * Carries the full description of one form operation, returned by a detail request, or else a
 * failure message. A result starts from one of the two factories, which set only the flag and
 * either the key or the message. Every other field stays false or null until its setter is called,
 * so a success result may still lack a name, a type or lists. The list and map fields hold the
 * exact objects passed to their setters, and the getters return those same objects, so later
 * changes by either side are shared.
 */
package kd.bos.designer.property.operation;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 单据操作位详情结果
 */
@ApiModel
public class OperationDetailResult implements Serializable {

    /**
     * Kept fixed at 1, so Java serialization treats this class as the same version even after its
     * fields change.
     */
    private static final long serialVersionUID = 1L;

    @ApiParam("是否成功")
    private boolean success;

    @ApiParam("结果消息")
    private String message;

    @ApiParam("操作Key")
    private String operationKey;

    @ApiParam("操作名称")
    private String operationName;

    @ApiParam("操作类型")
    private String operationType;

    @ApiParam("操作ID")
    private String operationId;

    @ApiParam("是否启用操作日志")
    private boolean logEnable;

    @ApiParam("操作前确认提示")
    private String confirmMsg;

    @ApiParam("操作成功后提示")
    private String successMsg;

    @ApiParam("是否记录操作原因")
    private boolean opMessageEnable;

    /**
     * Nothing here checks this flag against operationType, so a caller can set it true for any
     * type.
     */
    @ApiParam("是否保存后提交（仅submit类型）")
    private boolean saveAndSubmit;

    @ApiParam("权限项ID")
    private String permissionItemId;

    /**
     * May be null when never set; a caller should handle an empty map and a missing one as
     * different states.
     */
    @ApiParam("操作参数详情")
    private Map<String, Object> parameter;

    /**
     * Each plugin, validation and business rule is a loose key-value map, so this type does not
     * fix its keys.
     */
    @ApiParam("操作插件列表")
    private List<Map<String, Object>> plugins;

    @ApiParam("校验规则列表")
    private List<Map<String, Object>> validations;

    @ApiParam("操作后刷新字段ID列表")
    private List<String> refreshFieldIds;

    @ApiParam("操作业务规则列表")
    private List<Map<String, Object>> opBizRules;

    /**
     * The message stays null on success, unlike the add and modify results, whose success
     * factories take a message.
     */
    public static OperationDetailResult success(String operationKey) {
        OperationDetailResult result = new OperationDetailResult();
        result.success = true;
        result.operationKey = operationKey;
        return result;
    }

    /**
     * Leaves operationKey null, so a failed result does not say which operation was requested.
     */
    public static OperationDetailResult fail(String message) {
        OperationDetailResult result = new OperationDetailResult();
        result.success = false;
        result.message = message;
        return result;
    }

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    public String getOperationKey() { return operationKey; }
    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }

    public String getOperationName() { return operationName; }
    public void setOperationName(String operationName) { this.operationName = operationName; }

    public String getOperationType() { return operationType; }
    public void setOperationType(String operationType) { this.operationType = operationType; }

    public String getOperationId() { return operationId; }
    public void setOperationId(String operationId) { this.operationId = operationId; }

    public boolean isLogEnable() { return logEnable; }
    public void setLogEnable(boolean logEnable) { this.logEnable = logEnable; }

    public String getConfirmMsg() { return confirmMsg; }
    public void setConfirmMsg(String confirmMsg) { this.confirmMsg = confirmMsg; }

    public String getSuccessMsg() { return successMsg; }
    public void setSuccessMsg(String successMsg) { this.successMsg = successMsg; }

    public boolean isOpMessageEnable() { return opMessageEnable; }
    public void setOpMessageEnable(boolean opMessageEnable) { this.opMessageEnable = opMessageEnable; }

    public boolean isSaveAndSubmit() { return saveAndSubmit; }
    public void setSaveAndSubmit(boolean saveAndSubmit) { this.saveAndSubmit = saveAndSubmit; }

    public String getPermissionItemId() { return permissionItemId; }
    public void setPermissionItemId(String permissionItemId) { this.permissionItemId = permissionItemId; }

    public Map<String, Object> getParameter() { return parameter; }
    public void setParameter(Map<String, Object> parameter) { this.parameter = parameter; }

    public List<Map<String, Object>> getPlugins() { return plugins; }
    public void setPlugins(List<Map<String, Object>> plugins) { this.plugins = plugins; }

    public List<Map<String, Object>> getValidations() { return validations; }
    public void setValidations(List<Map<String, Object>> validations) { this.validations = validations; }

    public List<String> getRefreshFieldIds() { return refreshFieldIds; }
    public void setRefreshFieldIds(List<String> refreshFieldIds) { this.refreshFieldIds = refreshFieldIds; }

    public List<Map<String, Object>> getOpBizRules() { return opBizRules; }
    public void setOpBizRules(List<Map<String, Object>> opBizRules) { this.opBizRules = opBizRules; }
}
