/* Stand-in for the host platform: the timeline control of a form layout. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class TimelineAp extends ControlAp<Object> {

    private static final long serialVersionUID = 1L;

    private String axisPosition;
    private String layoutType;

    public void setAxisPosition(String axisPosition) { this.axisPosition = axisPosition; }
    public void setLayoutType(String layoutType) { this.layoutType = layoutType; }
}
