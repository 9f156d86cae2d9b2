// Stand-in for the form platform's chart item (a named value with its colour).
package kd.bos.form.chart;

public class ItemValue {
    private final String name;
    private final Number value;
    private final String color;

    public ItemValue(String name, Number value, String color) {
        this.name = name;
        this.value = value;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public Number getValue() {
        return value;
    }

    public String getColor() {
        return color;
    }
}
