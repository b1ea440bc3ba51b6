/* Stand-in for the host platform: the toolbar control of a form layout. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ContainerAp;

public class ToolbarAp extends ContainerAp<Object> {

    private static final long serialVersionUID = 1L;

    private boolean moreButtonVisible;

    public void setMoreButtonVisible(boolean moreButtonVisible) { this.moreButtonVisible = moreButtonVisible; }
}
