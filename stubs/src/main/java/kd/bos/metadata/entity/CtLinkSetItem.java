/* Stand-in for the host platform: one entity of a Ct link setting. */
package kd.bos.metadata.entity;

import java.io.Serializable;

public class CtLinkSetItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ctCtrlFldIds;
    private String ctLinkEntityKey;
    private String ctParentEntityId;
    private String ctTableName;

    public void setCtCtrlFldIds(String ctCtrlFldIds) { this.ctCtrlFldIds = ctCtrlFldIds; }
    public void setCtLinkEntityKey(String ctLinkEntityKey) { this.ctLinkEntityKey = ctLinkEntityKey; }
    public void setCtParentEntityId(String ctParentEntityId) { this.ctParentEntityId = ctParentEntityId; }
    public void setCtTableName(String ctTableName) { this.ctTableName = ctTableName; }
}
