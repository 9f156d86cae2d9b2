// Stand-in for the form platform's chart control: keeps what was set on it (options, axes, series, refresh).
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public abstract class Chart extends Control {
    /** Options set on the chart: showTitle, showTooltip, showLegend, legendVertical, tooltip.<key>. */
    public final Map<String, Object> options = new LinkedHashMap<>();
    public final List<Axis> axes = new ArrayList<>();
    public final List<Series> series = new ArrayList<>();
    public boolean refreshed;

    public void clearData() {
        axes.clear();
        series.clear();
        refreshed = false;
    }

    public void setShowTitle(Boolean show) {
        options.put("showTitle", show);
    }

    public void setShowTooltip(Boolean show) {
        options.put("showTooltip", show);
    }

    public void setShowLegend(Boolean show) {
        options.put("showLegend", show);
    }

    public void setLegendVertical(Boolean vertical) {
        options.put("legendVertical", vertical);
    }

    public void addTooltip(String key, Object value) {
        options.put("tooltip." + key, value);
    }

    public Axis createXAxis(String name, AxisType type) {
        return add(new Axis(name, type, true));
    }

    public Axis createYAxis(String name, AxisType type) {
        return add(new Axis(name, type, false));
    }

    private Axis add(Axis axis) {
        axes.add(axis);
        return axis;
    }

    /**
     * This stub only sets the refreshed flag, which clearData resets; the platform's chart sends
     * its axes and series to the page on refresh.
     */
    public void refresh() {
        refreshed = true;
    }
}
