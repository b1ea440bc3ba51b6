/* Stand-in for the host platform: one source-to-target field pair of a take-value rule action. */
package kd.bos.metadata.entity.rule;

import java.io.Serializable;

public class TakeValueId implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private boolean onlyEmptyRow;
    private String srcField;
    private String srcFieldName;
    private String targetField;
    private String targetFieldName;

    public void setId(String id) { this.id = id; }
    public void setOnlyEmptyRow(boolean onlyEmptyRow) { this.onlyEmptyRow = onlyEmptyRow; }
    public void setSrcField(String srcField) { this.srcField = srcField; }
    public void setSrcFieldName(String srcFieldName) { this.srcFieldName = srcFieldName; }
    public void setTargetField(String targetField) { this.targetField = targetField; }
    public void setTargetFieldName(String targetFieldName) { this.targetFieldName = targetFieldName; }
}
