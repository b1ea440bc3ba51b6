/* Stand-in for the host platform: the root control of a base data form. */
package kd.bos.metadata.form;

public class BasedataFormAp extends BillFormAp {

    private static final long serialVersionUID = 1L;
}
