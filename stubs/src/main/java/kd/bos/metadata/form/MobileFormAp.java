/* Stand-in for the host platform: the root control of a mobile form. */
package kd.bos.metadata.form;

public class MobileFormAp extends FormAp {

    private static final long serialVersionUID = 1L;
}
