package nxd.data;

/**
 * The JSON texts of a report's two charts (label to value). A new one is an empty chart.
 */
public class ReportChartData {

    /**
     * "{}" rather than "", so an unfilled chart still parses as JSON.
     */
    public String chart1 = "{}";
    public String chart2 = "{}";
}
