/*
 * Stand-in for the host platform: an operation of a main entity (type, messages, plug-ins,
 * validations, parameter).
 */
package kd.bos.metadata.entity.operation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.entity.validation.Validation;
import kd.bos.metadata.form.rule.FieldId;
import kd.bos.metadata.perm.PermissionItem;

public class Operation implements Serializable {

    private static final long serialVersionUID = 1L;

    private LocaleString confirmMsg;
    private String id;
    private String isv;
    private String key;
    private boolean logEnable;
    private LocaleString name;
    private List<OpBizRuleElement> opBizRules = new ArrayList<>();
    private boolean opMessageEnable;
    private String operationType;
    private OperationParameter parameter;
    private PermissionItem permissionItem;
    private String permissionItemId;
    private List<Plugin> plugins = new ArrayList<>();
    private List<FieldId> refreshFields = new ArrayList<>();
    private boolean saveAndSubmit;
    private LocaleString successMsg;
    private List<Validation> validations = new ArrayList<>();

    public LocaleString getConfirmMsg() { return confirmMsg; }
    public void setConfirmMsg(LocaleString confirmMsg) { this.confirmMsg = confirmMsg; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getIsv() { return isv; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public boolean isLogEnable() { return logEnable; }
    public void setLogEnable(boolean logEnable) { this.logEnable = logEnable; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public List<OpBizRuleElement> getOpBizRules() { return opBizRules; }
    public void setOpBizRules(List<OpBizRuleElement> opBizRules) { this.opBizRules = opBizRules; }
    public boolean isOpMessageEnable() { return opMessageEnable; }
    public void setOpMessageEnable(boolean opMessageEnable) { this.opMessageEnable = opMessageEnable; }
    public String getOperationType() { return operationType; }
    public void setOperationType(String operationType) { this.operationType = operationType; }
    public OperationParameter getParameter() { return parameter; }
    public void setParameter(OperationParameter parameter) { this.parameter = parameter; }
    public PermissionItem getPermissionItem() { return permissionItem; }
    public void setPermissionItem(PermissionItem permissionItem) { this.permissionItem = permissionItem; }
    public String getPermissionItemId() { return permissionItemId; }
    public void setPermissionItemId(String permissionItemId) { this.permissionItemId = permissionItemId; }
    public List<Plugin> getPlugins() { return plugins; }
    public void setPlugins(List<Plugin> plugins) { this.plugins = plugins; }
    public List<FieldId> getRefreshFields() { return refreshFields; }
    public void setRefreshFields(List<FieldId> refreshFields) { this.refreshFields = refreshFields; }
    public boolean isSaveAndSubmit() { return saveAndSubmit; }
    public void setSaveAndSubmit(boolean saveAndSubmit) { this.saveAndSubmit = saveAndSubmit; }
    public LocaleString getSuccessMsg() { return successMsg; }
    public void setSuccessMsg(LocaleString successMsg) { this.successMsg = successMsg; }
    public List<Validation> getValidations() { return validations; }
    public void setValidations(List<Validation> validations) { this.validations = validations; }
}
