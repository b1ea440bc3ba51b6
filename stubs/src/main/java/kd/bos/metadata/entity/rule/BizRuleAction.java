/* Stand-in for the host platform: an action of a business rule. */
package kd.bos.metadata.entity.rule;

import java.io.Serializable;

public abstract class BizRuleAction implements Serializable {

    private static final long serialVersionUID = 1L;

    private String actionType;
    private String description;
    private String groupName;
    private String id;
    private int ret;
    private int seq;

    public void setActionType(String actionType) { this.actionType = actionType; }
    public void setDescription(String description) { this.description = description; }
    public void setGroupName(String groupName) { this.groupName = groupName; }
    public void setId(String id) { this.id = id; }
    public void setRET(int ret) { this.ret = ret; }
    public void setSeq(int seq) { this.seq = seq; }
}
