/* Stand-in for the host platform: the fieldgroup panel control of a form layout. */
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class FieldgroupPanelAp extends ContainerAp<Object> {

    private static final long serialVersionUID = 1L;

    private boolean showTitle;

    public void setShowTitle(boolean showTitle) { this.showTitle = showTitle; }
}
