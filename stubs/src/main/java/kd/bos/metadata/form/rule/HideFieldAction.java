/* Stand-in for the host platform: a form rule action: hide field. */
package kd.bos.metadata.form.rule;

public class HideFieldAction extends FormRuleAction {

    private static final long serialVersionUID = 1L;
}
