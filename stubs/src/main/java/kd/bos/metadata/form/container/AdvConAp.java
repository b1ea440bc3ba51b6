/* Stand-in for the host platform: the adv con control of a form layout. */
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class AdvConAp extends ContainerAp<Object> {

    private static final long serialVersionUID = 1L;

    private boolean collapsible;

    public void setCollapsible(boolean collapsible) { this.collapsible = collapsible; }
}
