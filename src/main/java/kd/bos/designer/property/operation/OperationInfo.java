/*
 * Describes one operation of a form in summary form. It has the same basic fields as the detail
 * result, but holds counts in place of the plugin, validation and business-rule lists. It has no
 * success flag, message or factory, so it is built with the default constructor and setters. Any
 * field not set stays null, false or zero.
 */
package kd.bos.designer.property.operation;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 操作位信息
 */
@ApiModel
public class OperationInfo implements Serializable {

    /**
     * Fixed at 1, so serialized forms stay readable across field changes.
     */
    private static final long serialVersionUID = 1L;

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

    /**
     * Nothing in this type ties the count to a list; the value is whatever the caller set, and
     * zero can mean either no plugins or never set.
     */
    @ApiParam("插件数量")
    private int pluginCount;

    @ApiParam("是否记录操作原因")
    private boolean opMessageEnable;

    /**
     * As in the detail result, this flag is stored without being checked against operationType.
     */
    @ApiParam("是否保存后提交（仅submit类型）")
    private boolean saveAndSubmit;

    @ApiParam("校验规则数量")
    private int validationCount;

    @ApiParam("操作业务规则数量")
    private int opBizRuleCount;

    @ApiParam("权限项ID")
    private String permissionItemId;

    /**
     * Parameter and refreshFieldIds keep the exact objects passed in and are returned as they are,
     * so later edits to those objects show through the getters.
     */
    @ApiParam("操作参数详情")
    private Map<String, Object> parameter;

    /**
     * Null when never set, which a caller must tell apart from an empty list.
     */
    @ApiParam("操作后刷新字段ID列表")
    private List<String> refreshFieldIds;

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

    public int getPluginCount() { return pluginCount; }
    public void setPluginCount(int pluginCount) { this.pluginCount = pluginCount; }

    public boolean isOpMessageEnable() { return opMessageEnable; }
    public void setOpMessageEnable(boolean opMessageEnable) { this.opMessageEnable = opMessageEnable; }

    public boolean isSaveAndSubmit() { return saveAndSubmit; }
    public void setSaveAndSubmit(boolean saveAndSubmit) { this.saveAndSubmit = saveAndSubmit; }

    public int getValidationCount() { return validationCount; }
    public void setValidationCount(int validationCount) { this.validationCount = validationCount; }

    public int getOpBizRuleCount() { return opBizRuleCount; }
    public void setOpBizRuleCount(int opBizRuleCount) { this.opBizRuleCount = opBizRuleCount; }

    public String getPermissionItemId() { return permissionItemId; }
    public void setPermissionItemId(String permissionItemId) { this.permissionItemId = permissionItemId; }

    public Map<String, Object> getParameter() { return parameter; }
    public void setParameter(Map<String, Object> parameter) { this.parameter = parameter; }

    public List<String> getRefreshFieldIds() { return refreshFieldIds; }
    public void setRefreshFieldIds(List<String> refreshFieldIds) { this.refreshFieldIds = refreshFieldIds; }
}
