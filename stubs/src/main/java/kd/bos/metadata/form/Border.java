/* Stand-in for the host platform: the border part of a control style. */
package kd.bos.metadata.form;

public class Border extends AbstractStyle {

    private static final long serialVersionUID = 1L;
}
