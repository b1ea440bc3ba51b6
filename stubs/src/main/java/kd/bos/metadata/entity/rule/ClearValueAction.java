/* Stand-in for the host platform: a business rule action: clear value. */
package kd.bos.metadata.entity.rule;

public class ClearValueAction extends BizRuleAction {

    private static final long serialVersionUID = 1L;

    private String expression;

    public void setExpression(String expression) { this.expression = expression; }
}
