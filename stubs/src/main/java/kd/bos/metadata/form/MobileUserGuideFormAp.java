/* Stand-in for the host platform: the root control of a mobile user guide form. */
package kd.bos.metadata.form;

public class MobileUserGuideFormAp extends MobileFormAp {

    private static final long serialVersionUID = 1L;
}
