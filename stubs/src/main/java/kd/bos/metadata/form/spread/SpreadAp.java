/* Stand-in for the host platform: the spread control of a form layout. */
package kd.bos.metadata.form.spread;

import kd.bos.metadata.form.ControlAp;

public class SpreadAp extends ControlAp<Object> {

    private static final long serialVersionUID = 1L;

    private boolean showEditToolBar;

    public void setShowEditToolBar(boolean showEditToolBar) { this.showEditToolBar = showEditToolBar; }
}
