// Stand-in for the form platform's bar series: keeps its values and what was set on it.
package kd.bos.form.chart;

public class BarSeries extends Series {
    private Number[] data;

    public BarSeries(String name) {
        super(name);
    }

    public void setData(Number[] data) {
        this.data = data;
    }

    public Number[] getData() {
        return data;
    }

    public void setItemColor(String color) {
        setPropValue("itemColor", color);
    }

    public void setAnimationDuration(int millis) {
        setPropValue("animationDuration", millis);
    }

    public void setType(ChartType type) {
        setPropValue("type", type);
    }

    public void setStack(String stack) {
        setPropValue("stack", stack);
    }

    public void setBarWidth(String width) {
        setPropValue("barWidth", width);
    }
}
