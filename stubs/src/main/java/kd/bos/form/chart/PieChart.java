// Stand-in for the form platform's pie chart: keeps its series.
package kd.bos.form.chart;

public class PieChart extends Chart {
    public PieSeries createPieSeries(String name) {
        PieSeries s = new PieSeries(name);
        series.add(s);
        return s;
    }
}
