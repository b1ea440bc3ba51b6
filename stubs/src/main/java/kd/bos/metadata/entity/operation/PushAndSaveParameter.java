/* Stand-in for the host platform: the parameter of push and save operations. */
package kd.bos.metadata.entity.operation;

public class PushAndSaveParameter extends OperationParameter {

    private static final long serialVersionUID = 1L;

    private String ruleId;
    private String targetBill;

    public String getRuleId() { return ruleId; }
    public void setRuleId(String ruleId) { this.ruleId = ruleId; }
    public String getTargetBill() { return targetBill; }
    public void setTargetBill(String targetBill) { this.targetBill = targetBill; }
}
