/* Stand-in for the host platform: a form rule action: show field. */
package kd.bos.metadata.form.rule;

public class ShowFieldAction extends FormRuleAction {

    private static final long serialVersionUID = 1L;
}
