/* Stand-in for the host platform: the padding part of a control style. */
package kd.bos.metadata.form;

public class Padding extends AbstractStyle {

    private static final long serialVersionUID = 1L;
}
