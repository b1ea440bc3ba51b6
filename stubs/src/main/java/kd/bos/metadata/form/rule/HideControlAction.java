/* Stand-in for the host platform: a form rule action: hide control. */
package kd.bos.metadata.form.rule;

public class HideControlAction extends FormRuleAction {

    private static final long serialVersionUID = 1L;
}
