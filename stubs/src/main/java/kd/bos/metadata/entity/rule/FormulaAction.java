/* Stand-in for the host platform: a business rule action: formula. */
package kd.bos.metadata.entity.rule;

public class FormulaAction extends BizRuleAction {

    private static final long serialVersionUID = 1L;

    private String expression;

    public void setExpression(String expression) { this.expression = expression; }
}
