// Stand-in for the form platform's chart axis type.
package kd.bos.form.chart;

public enum AxisType {
    category, value
}
