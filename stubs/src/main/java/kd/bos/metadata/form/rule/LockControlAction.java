/* Stand-in for the host platform: a form rule action: lock control. */
package kd.bos.metadata.form.rule;

public class LockControlAction extends FormRuleAction {

    private static final long serialVersionUID = 1L;
}
