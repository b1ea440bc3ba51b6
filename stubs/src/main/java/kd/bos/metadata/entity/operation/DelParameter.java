/* Stand-in for the host platform: the parameter of delete operations. */
package kd.bos.metadata.entity.operation;

public class DelParameter extends OperationParameter {

    private static final long serialVersionUID = 1L;

    private boolean enableRestoreData;
    private boolean enableTrashData;
    private boolean enableTrashView;
    private Object listDelScope;
    private String operationKey;

    public boolean isEnableRestoreData() { return enableRestoreData; }
    public void setEnableRestoreData(boolean enableRestoreData) { this.enableRestoreData = enableRestoreData; }
    public boolean isEnableTrashData() { return enableTrashData; }
    public void setEnableTrashData(boolean enableTrashData) { this.enableTrashData = enableTrashData; }
    public boolean isEnableTrashView() { return enableTrashView; }
    public void setEnableTrashView(boolean enableTrashView) { this.enableTrashView = enableTrashView; }
    public Object getListDelScope() { return listDelScope; }
    public void setListDelScope(Object listDelScope) { this.listDelScope = listDelScope; }
    public String getOperationKey() { return operationKey; }
    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }
}
