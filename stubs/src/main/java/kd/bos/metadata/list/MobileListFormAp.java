/* Stand-in for the host platform: the root control of a mobile list form. */
package kd.bos.metadata.list;

import kd.bos.metadata.form.MobileFormAp;

public class MobileListFormAp extends MobileFormAp {

    private static final long serialVersionUID = 1L;
}
