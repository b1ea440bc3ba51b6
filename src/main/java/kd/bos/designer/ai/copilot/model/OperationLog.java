/*
 * One row of the copilot operation log (meta_copilot_oplog): the form and session, the sequence
 * number, the applied operations and their reverse operations as JSON, the schema snapshot taken
 * before, who applied it and when, a summary, and whether it still stands or was rolled back.
 */
package kd.bos.designer.ai.copilot.model;

/**
 * 操作日志
 */
public class OperationLog {

    /**
     * 日志状态；名称即 fstatus 列的取值
     */
    public enum Status {
        success,
        rolled_back
    }

    private long id;
    private String formId;
    private int seq;
    private String sessionId;
    private String opsJson;
    private String reverseOpsJson;
    private String beforeSnapshot;
    private long operatorId;
    private long operatedAt;
    private Status status;
    private String summary;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }

    public int getSeq() { return seq; }
    public void setSeq(int seq) { this.seq = seq; }

    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }

    public String getOpsJson() { return opsJson; }
    public void setOpsJson(String opsJson) { this.opsJson = opsJson; }

    public String getReverseOpsJson() { return reverseOpsJson; }
    public void setReverseOpsJson(String reverseOpsJson) { this.reverseOpsJson = reverseOpsJson; }

    public String getBeforeSnapshot() { return beforeSnapshot; }
    public void setBeforeSnapshot(String beforeSnapshot) { this.beforeSnapshot = beforeSnapshot; }

    public long getOperatorId() { return operatorId; }
    public void setOperatorId(long operatorId) { this.operatorId = operatorId; }

    public long getOperatedAt() { return operatedAt; }
    public void setOperatedAt(long operatedAt) { this.operatedAt = operatedAt; }

    public Status getStatus() { return status; }
    public void setStatus(Status status) { this.status = status; }

    public String getSummary() { return summary; }
    public void setSummary(String summary) { this.summary = summary; }
}
