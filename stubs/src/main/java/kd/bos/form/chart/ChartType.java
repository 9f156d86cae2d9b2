// Stand-in for the form platform's chart series type.
package kd.bos.form.chart;

public enum ChartType {
    bar, line
}
