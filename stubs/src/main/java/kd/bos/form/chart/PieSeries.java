// Stand-in for the form platform's pie series: keeps its radius and slices.
package kd.bos.form.chart;

public class PieSeries extends Series {
    private ItemValue[] data;

    public PieSeries(String name) {
        super(name);
    }

    public void setRadius(String inner, String outer) {
        setPropValue("radius", new String[] {inner, outer});
    }

    public void setData(ItemValue[] data) {
        this.data = data;
    }

    public ItemValue[] getData() {
        return data;
    }
}
