/* Stand-in for the host platform: the filter grid control of a form layout. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class FilterGridAp extends ControlAp<Object> {

    private static final long serialVersionUID = 1L;

    private int valueMode;

    public void setValueMode(int valueMode) { this.valueMode = valueMode; }
}
