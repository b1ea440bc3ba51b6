/* Stand-in for the host platform: the button control of a form layout. */
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.ControlAp;

public class ButtonAp extends ControlAp<Object> {

    private static final long serialVersionUID = 1L;

    private int buttonStyle;
    private boolean commitValidate;
    private List<DropdownItem> dropdownItems = new ArrayList<>();
    private String fontClass;
    private String imageKey;
    private String operationKey;

    public void setButtonStyle(int buttonStyle) { this.buttonStyle = buttonStyle; }
    public void setCommitValidate(boolean commitValidate) { this.commitValidate = commitValidate; }
    public List<DropdownItem> getDropdownItems() { return dropdownItems; }
    public void setfontClass(String fontClass) { this.fontClass = fontClass; }
    public void setImageKey(String imageKey) { this.imageKey = imageKey; }
    public String getOperationKey() { return operationKey; }
    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }
}
