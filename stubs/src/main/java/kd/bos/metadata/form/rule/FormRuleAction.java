/* Stand-in for the host platform: an action of a form rule. */
package kd.bos.metadata.form.rule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.rule.BizRuleAction;

public abstract class FormRuleAction extends BizRuleAction {

    private static final long serialVersionUID = 1L;

    private List<FieldId> fields = new ArrayList<>();

    public void setFields(List<FieldId> fields) { this.fields = fields; }
}
