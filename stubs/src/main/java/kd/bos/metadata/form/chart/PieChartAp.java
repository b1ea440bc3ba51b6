/* Stand-in for the host platform: the pie chart control of a form layout. */
package kd.bos.metadata.form.chart;

public class PieChartAp extends ChartAp<Object> {

    private static final long serialVersionUID = 1L;
}
