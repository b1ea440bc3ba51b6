/* Stand-in for the host platform: one status of a bill status field. */
package kd.bos.metadata.entity.businessfield.billstatusfield;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class StatusItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean clearOperationKey;
    private String id;
    private String isv;
    private String operationDateKey;
    private String operationerKey;
    private String statusKey;
    private LocaleString statusName;
    private String statusimage;

    public void setClearOperationKey(boolean clearOperationKey) { this.clearOperationKey = clearOperationKey; }
    public void setId(String id) { this.id = id; }
    public String getIsv() { return isv; }
    public void setOperationDateKey(String operationDateKey) { this.operationDateKey = operationDateKey; }
    public void setOperationerKey(String operationerKey) { this.operationerKey = operationerKey; }
    public String getStatusKey() { return statusKey; }
    public void setStatusKey(String statusKey) { this.statusKey = statusKey; }
    public void setStatusName(LocaleString statusName) { this.statusName = statusName; }
    public void setStatusimage(String statusimage) { this.statusimage = statusimage; }
}
