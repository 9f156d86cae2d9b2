// Stand-in for the form platform's bar chart: keeps its series; a click on it goes to its click listeners.
package kd.bos.form.chart;

public class BarChart extends Chart {
    public BarSeries createBarSeries(String name) {
        BarSeries s = new BarSeries(name);
        series.add(s);
        return s;
    }
}
