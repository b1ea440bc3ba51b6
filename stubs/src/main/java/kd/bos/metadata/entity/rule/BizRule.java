/*
 * Stand-in for the host platform: a business rule of an entity (condition, true and false actions).
 */
package kd.bos.metadata.entity.rule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class BizRule implements Serializable {

    private static final long serialVersionUID = 1L;

    private LocaleString description;
    private boolean enabled;
    private String id;
    private String preCondition;
    private String preDescription;
    private int seq;
    private String triggerField;
    private List<BizRuleAction> trueActions = new ArrayList<>();
    private List<BizRuleAction> falseActions = new ArrayList<>();

    public LocaleString getDescription() { return description; }
    public void setDescription(LocaleString description) { this.description = description; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getPreCondition() { return preCondition; }
    public void setPreCondition(String preCondition) { this.preCondition = preCondition; }
    public String getPreDescription() { return preDescription; }
    public void setPreDescription(String preDescription) { this.preDescription = preDescription; }
    public int getSeq() { return seq; }
    public void setSeq(int seq) { this.seq = seq; }
    public String getTriggerField() { return triggerField; }
    public void setTriggerField(String triggerField) { this.triggerField = triggerField; }
    public void setTrueActions(List<BizRuleAction> trueActions) { this.trueActions = trueActions; }
}
