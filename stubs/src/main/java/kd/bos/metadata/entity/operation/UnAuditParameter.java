/* Stand-in for the host platform: the parameter of unaudit operations. */
package kd.bos.metadata.entity.operation;

public class UnAuditParameter extends OperationParameter {

    private static final long serialVersionUID = 1L;

    private String commentFieldId;
    private String statusFieldId;
    private String value;

    public String getCommentFieldId() { return commentFieldId; }
    public void setCommentFieldId(String commentFieldId) { this.commentFieldId = commentFieldId; }
    public String getStatusFieldId() { return statusFieldId; }
    public void setStatusFieldId(String statusFieldId) { this.statusFieldId = statusFieldId; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
