/* Stand-in for the host platform: a business rule action: call field change. */
package kd.bos.metadata.entity.rule;

public class CallFieldChangeAction extends BizRuleAction {

    private static final long serialVersionUID = 1L;

    private String expression;

    public void setExpression(String expression) { this.expression = expression; }
}
