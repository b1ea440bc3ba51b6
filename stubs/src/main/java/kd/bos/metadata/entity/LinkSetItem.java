/* Stand-in for the host platform: one entity of a link setting. */
package kd.bos.metadata.entity;

import java.io.Serializable;

public class LinkSetItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ctrlFldIds;
    private String linkEntityKey;
    private String parentEntityId;
    private String tableName;

    public void setCtrlFldIds(String ctrlFldIds) { this.ctrlFldIds = ctrlFldIds; }
    public void setLinkEntityKey(String linkEntityKey) { this.linkEntityKey = linkEntityKey; }
    public void setParentEntityId(String parentEntityId) { this.parentEntityId = parentEntityId; }
    public void setTableName(String tableName) { this.tableName = tableName; }
}
