/* Stand-in for the host platform: a form rule action: unlock control. */
package kd.bos.metadata.form.rule;

public class UnlockControlAction extends FormRuleAction {

    private static final long serialVersionUID = 1L;
}
