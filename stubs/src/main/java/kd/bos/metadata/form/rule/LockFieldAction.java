/* Stand-in for the host platform: a form rule action: lock field. */
package kd.bos.metadata.form.rule;

public class LockFieldAction extends FormRuleAction {

    private static final long serialVersionUID = 1L;
}
