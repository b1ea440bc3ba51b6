/* Stand-in for the host platform: the bar chart control of a form layout. */
package kd.bos.metadata.form.chart;

public class BarChartAp extends ChartAp<Object> {

    private static final long serialVersionUID = 1L;
}
