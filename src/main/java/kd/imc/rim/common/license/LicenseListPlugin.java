/*
 * List plugins that extend this class get the shared license check before the form opens.
 * preOpenForm is final, so subclasses cannot replace it.
 */
package kd.imc.rim.common.license;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 需要产品许可的列表插件基类
 */
public abstract class LicenseListPlugin extends AbstractListPlugin {

    @Override
    public final void preOpenForm(PreOpenFormEventArgs e) {
        LicenseFormPlugin.checkLicense(e);
    }
}
