/* Stand-in for the host platform: the entry field container control of a form layout. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ContainerAp;

public class EntryFieldContainerAp extends ContainerAp<Object> {

    private static final long serialVersionUID = 1L;

    private String direction;
    private boolean wrap;

    public void setDirection(String direction) { this.direction = direction; }
    public void setWrap(boolean wrap) { this.wrap = wrap; }
}
