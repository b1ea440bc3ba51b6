/* Stand-in for the host platform: the label control of a form layout. */
package kd.bos.metadata.form.control;

public class LabelAp extends ButtonAp {

    private static final long serialVersionUID = 1L;

    private boolean autoTextWrap;
    private boolean clickable;
    private String labelStyle;

    public void setAutoTextWrap(boolean autoTextWrap) { this.autoTextWrap = autoTextWrap; }
    public void setClickable(boolean clickable) { this.clickable = clickable; }
    public void setLabelStyle(String labelStyle) { this.labelStyle = labelStyle; }
}
