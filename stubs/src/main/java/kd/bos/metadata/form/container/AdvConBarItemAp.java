/* Stand-in for the host platform: the adv con bar item control of a form layout. */
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.control.BarItemAp;

public class AdvConBarItemAp extends BarItemAp {

    private static final long serialVersionUID = 1L;
}
