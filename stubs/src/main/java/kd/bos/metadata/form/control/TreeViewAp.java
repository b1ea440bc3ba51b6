/* Stand-in for the host platform: the tree view control of a form layout. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class TreeViewAp extends ControlAp<Object> {

    private static final long serialVersionUID = 1L;

    private boolean dragEnable;
    private boolean multi;
    private boolean rootVisible;

    public void setDragEnable(boolean dragEnable) { this.dragEnable = dragEnable; }
    public void setMulti(boolean multi) { this.multi = multi; }
    public void setRootVisible(boolean rootVisible) { this.rootVisible = rootVisible; }
}
