/* Stand-in for the host platform: the split container control of a form layout. */
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class SplitContainerAp extends ContainerAp<Object> {

    private static final long serialVersionUID = 1L;

    private String splitPosition;
    private int splitStyle;

    public void setSplitPosition(String splitPosition) { this.splitPosition = splitPosition; }
    public void setSplitStyle(int splitStyle) { this.splitStyle = splitStyle; }
}
