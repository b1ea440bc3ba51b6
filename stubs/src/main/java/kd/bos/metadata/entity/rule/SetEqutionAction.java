/* Stand-in for the host platform: a business rule action: set eqution. */
package kd.bos.metadata.entity.rule;

import java.util.ArrayList;
import java.util.List;

public class SetEqutionAction extends BizRuleAction {

    private static final long serialVersionUID = 1L;

    private List<TakeValueId> expression = new ArrayList<>();
    private List<TakeValueId> fieldName = new ArrayList<>();

    public void setExpression(List<TakeValueId> expression) { this.expression = expression; }
    public void setFieldName(List<TakeValueId> fieldName) { this.fieldName = fieldName; }
}
