/* Stand-in for the host platform: the image control of a form layout. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

/**
 * Setters only here; the platform class also has getters for these values.
 */
public class ImageAp extends ControlAp<Object> {

    private static final long serialVersionUID = 1L;

    private boolean clickable;
    private String imageHoverKey;
    private String imageKey;
    private boolean imageZoom;
    private boolean sectionMagnifier;

    public void setClickable(boolean clickable) { this.clickable = clickable; }
    public void setImageHoverKey(String imageHoverKey) { this.imageHoverKey = imageHoverKey; }
    public void setImageKey(String imageKey) { this.imageKey = imageKey; }
    public void setImageZoom(boolean imageZoom) { this.imageZoom = imageZoom; }
    public void setSectionMagnifier(boolean sectionMagnifier) { this.sectionMagnifier = sectionMagnifier; }
}
