/* Stand-in for the host platform: the float button control of a form layout. */
package kd.bos.metadata.form.control;

public class FloatButtonAp extends ButtonAp {

    private static final long serialVersionUID = 1L;

    private int floatPos;
    private String offsetH;
    private String offsetV;
    private boolean pinned;

    public void setFloatPos(int floatPos) { this.floatPos = floatPos; }
    public void setOffsetH(String offsetH) { this.offsetH = offsetH; }
    public void setOffsetV(String offsetV) { this.offsetV = offsetV; }
    public void setPinned(boolean pinned) { this.pinned = pinned; }
}
