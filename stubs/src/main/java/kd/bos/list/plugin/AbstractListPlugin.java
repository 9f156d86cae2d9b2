// Stand-in for the form platform's list plugin base.
package kd.bos.list.plugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    public void setFilter(SetFilterEvent e) {
    }

    public void filterContainerInit(kd.bos.form.events.FilterContainerInitArgs e) {
    }

    public void filterContainerBeforeF7Select(kd.bos.form.field.events.BeforeFilterF7SelectEvent e) {
    }

    public void filterContainerSearchClick(kd.bos.form.events.FilterContainerSearchClickArgs e) {
    }

    public void beforePackageData(kd.bos.entity.datamodel.events.BeforePackageDataEvent e) {
    }

    public void packageData(kd.bos.entity.datamodel.events.PackageDataEvent e) {
    }

    public void billListHyperLinkClick(kd.bos.form.events.HyperLinkClickArgs e) {
    }

    public void listRowDoubleClick(kd.bos.list.events.ListRowClickEvent e) {
    }

    public void chat(kd.bos.list.events.ChatEvent e) {
    }
}
