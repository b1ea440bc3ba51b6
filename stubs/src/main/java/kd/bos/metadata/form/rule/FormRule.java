/* Stand-in for the host platform: a form (UI) rule. */
package kd.bos.metadata.form.rule;

import kd.bos.metadata.entity.rule.BizRule;

public class FormRule extends BizRule {

    private static final long serialVersionUID = 1L;

    private String ruleType;

    public void setRuleType(String ruleType) { this.ruleType = ruleType; }
}
