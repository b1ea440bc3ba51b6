/* Stand-in for the host platform: a form rule action: show control. */
package kd.bos.metadata.form.rule;

public class ShowControlAction extends FormRuleAction {

    private static final long serialVersionUID = 1L;
}
