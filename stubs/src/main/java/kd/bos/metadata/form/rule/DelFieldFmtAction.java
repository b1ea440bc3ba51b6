/* Stand-in for the host platform: a form rule action: del field fmt. */
package kd.bos.metadata.form.rule;

import java.util.ArrayList;
import java.util.List;

public class DelFieldFmtAction extends FormRuleAction {

    private static final long serialVersionUID = 1L;

    private List<DisplayStyle> displayStyles = new ArrayList<>();
    private List<FieldId> fieldIds = new ArrayList<>();

    public void setDisplayStyles(List<DisplayStyle> displayStyles) { this.displayStyles = displayStyles; }
    public void setFieldIds(List<FieldId> fieldIds) { this.fieldIds = fieldIds; }
}
