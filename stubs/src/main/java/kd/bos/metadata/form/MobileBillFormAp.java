/* Stand-in for the host platform: the root control of a mobile bill form. */
package kd.bos.metadata.form;

public class MobileBillFormAp extends MobileFormAp {

    private static final long serialVersionUID = 1L;
}
