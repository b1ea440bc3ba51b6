/* Stand-in for the host platform: the histogram chart control of a form layout. */
package kd.bos.metadata.form.chart;

public class HistogramChartAp extends ChartAp<Object> {

    private static final long serialVersionUID = 1L;
}
