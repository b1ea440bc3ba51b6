/* Stand-in for the host platform: the adv con summary panel control of a form layout. */
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class AdvConSummaryPanelAp extends ContainerAp<Object> {

    private static final long serialVersionUID = 1L;
}
