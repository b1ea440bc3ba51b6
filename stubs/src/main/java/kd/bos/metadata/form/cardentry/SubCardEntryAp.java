/* Stand-in for the host platform: the sub card entry control of a form layout. */
package kd.bos.metadata.form.cardentry;

public class SubCardEntryAp extends CardEntryAp {

    private static final long serialVersionUID = 1L;
}
