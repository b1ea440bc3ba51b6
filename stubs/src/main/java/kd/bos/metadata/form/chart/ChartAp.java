/* Stand-in for the host platform: a chart control of a form layout. */
package kd.bos.metadata.form.chart;

import kd.bos.metadata.form.ControlAp;

public abstract class ChartAp<T> extends ControlAp<T> {

    private static final long serialVersionUID = 1L;

    private String legendAlign;
    private boolean showLegend;
    private boolean showTitle;
    private String titleAlign;

    public void setLegendAlign(String legendAlign) { this.legendAlign = legendAlign; }
    public void setShowLegend(boolean showLegend) { this.showLegend = showLegend; }
    public void setShowTitle(boolean showTitle) { this.showTitle = showTitle; }
    public void setTitleAlign(String titleAlign) { this.titleAlign = titleAlign; }
}
