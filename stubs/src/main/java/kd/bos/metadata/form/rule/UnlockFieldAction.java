/* Stand-in for the host platform: a form rule action: unlock field. */
package kd.bos.metadata.form.rule;

public class UnlockFieldAction extends FormRuleAction {

    private static final long serialVersionUID = 1L;
}
