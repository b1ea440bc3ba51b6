/* Stand-in for the host platform: the point line chart control of a form layout. */
package kd.bos.metadata.form.chart;

public class PointLineChartAp extends ChartAp<Object> {

    private static final long serialVersionUID = 1L;
}
