/* Stand-in for the host platform: the parameter of save operations. */
package kd.bos.metadata.entity.operation;

import java.util.HashMap;
import java.util.Map;

public class SaveParameter extends OperationParameter {

    private static final long serialVersionUID = 1L;

    private String afterOperation;
    private boolean checkDataVersion;
    private Map<String, Object> saveOpSetting = new HashMap<>();
    private String statusFieldId;
    private String value;

    public String getAfterOperation() { return afterOperation; }
    public void setAfterOperation(String afterOperation) { this.afterOperation = afterOperation; }
    public boolean isCheckDataVersion() { return checkDataVersion; }
    public void setCheckDataVersion(boolean checkDataVersion) { this.checkDataVersion = checkDataVersion; }
    public Map<String, Object> getSaveOpSetting() { return saveOpSetting; }
    public void setSaveOpSetting(Map<String, Object> saveOpSetting) { this.saveOpSetting = saveOpSetting; }
    public String getStatusFieldId() { return statusFieldId; }
    public void setStatusFieldId(String statusFieldId) { this.statusFieldId = statusFieldId; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
