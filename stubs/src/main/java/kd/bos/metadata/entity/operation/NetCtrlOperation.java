/* Stand-in for the host platform: an operation under network control. */
package kd.bos.metadata.entity.operation;

import java.io.Serializable;

public class NetCtrlOperation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String groupId;
    private String id;
    private String key;
    private String operationKey;

    public void setGroupId(String groupId) { this.groupId = groupId; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public void setKey(String key) { this.key = key; }
    public String getOperationKey() { return operationKey; }
    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }
}
