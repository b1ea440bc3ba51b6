/* Stand-in for the host platform: the margin part of a control style. */
package kd.bos.metadata.form;

public class Margin extends AbstractStyle {

    private static final long serialVersionUID = 1L;
}
