/* Stand-in for the host platform: the adv con toolbar control of a form layout. */
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.control.ToolbarAp;

public class AdvConToolbarAp extends ToolbarAp {

    private static final long serialVersionUID = 1L;
}
