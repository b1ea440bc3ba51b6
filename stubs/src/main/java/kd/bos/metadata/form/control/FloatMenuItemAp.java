/* Stand-in for the host platform: the float menu item control of a form layout. */
package kd.bos.metadata.form.control;

public class FloatMenuItemAp extends ButtonAp {

    private static final long serialVersionUID = 1L;

    private String imageHoverKey;

    public void setImageHoverKey(String imageHoverKey) { this.imageHoverKey = imageHoverKey; }
}
