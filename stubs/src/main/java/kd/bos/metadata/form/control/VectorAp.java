/* Stand-in for the host platform: the vector control of a form layout. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class VectorAp extends ControlAp<Object> {

    private static final long serialVersionUID = 1L;

    private boolean clickable;
    private String fontClass;

    public void setClickable(boolean clickable) { this.clickable = clickable; }
    public void setfontClass(String fontClass) { this.fontClass = fontClass; }
}
