/* Stand-in for the host platform: the data grid control of a form layout. */
package kd.bos.metadata.form.control.grid;

import kd.bos.metadata.form.ContainerAp;

public class DataGridAp extends ContainerAp<Object> {

    private static final long serialVersionUID = 1L;

    private boolean multi;
    private boolean showSelChexkbox;
    private boolean showSeq;

    public void setMulti(boolean multi) { this.multi = multi; }
    public void setShowSelChexkbox(boolean showSelChexkbox) { this.showSelChexkbox = showSelChexkbox; }
    public void setShowSeq(boolean showSeq) { this.showSeq = showSeq; }
}
