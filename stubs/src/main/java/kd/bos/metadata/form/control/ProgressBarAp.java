/* Stand-in for the host platform: the progress bar control of a form layout. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class ProgressBarAp extends ControlAp<Object> {

    private static final long serialVersionUID = 1L;

    private int intervalTime;
    private int progressBarStyle;

    public void setIntervalTime(int intervalTime) { this.intervalTime = intervalTime; }
    public void setProgressBarStyle(int progressBarStyle) { this.progressBarStyle = progressBarStyle; }
}
