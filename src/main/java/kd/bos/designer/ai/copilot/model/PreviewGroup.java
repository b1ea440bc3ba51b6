/*
 * One group of previewed operations that the user confirms or skips as a whole: its id, a label
 * (createModel, form_ops or entity_<scope>), the operations, a readable summary, a diff-style text
 * and risk hints.
 */
package kd.bos.designer.ai.copilot.model;

import java.util.List;

/**
 * 预览分组
 */
public class PreviewGroup {

    private String groupId;
    private String groupLabel;
    private List<MetaOp> ops;
    private String summary;
    private String diff;
    private List<String> risks;

    public String getGroupId() { return groupId; }
    public void setGroupId(String groupId) { this.groupId = groupId; }

    public String getGroupLabel() { return groupLabel; }
    public void setGroupLabel(String groupLabel) { this.groupLabel = groupLabel; }

    public List<MetaOp> getOps() { return ops; }
    public void setOps(List<MetaOp> ops) { this.ops = ops; }

    public String getSummary() { return summary; }
    public void setSummary(String summary) { this.summary = summary; }

    public String getDiff() { return diff; }
    public void setDiff(String diff) { this.diff = diff; }

    public List<String> getRisks() { return risks; }
    public void setRisks(List<String> risks) { this.risks = risks; }
}
