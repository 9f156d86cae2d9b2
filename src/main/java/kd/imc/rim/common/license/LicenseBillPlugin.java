/*
 * Bill plugins that extend this class get the shared license check before the form opens.
 * preOpenForm is final, so subclasses cannot replace it.
 */
package kd.imc.rim.common.license;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.events.PreOpenFormEventArgs;

/**
 * 需要产品许可的单据插件基类
 */
public abstract class LicenseBillPlugin extends AbstractBillPlugIn {

    @Override
    public final void preOpenForm(PreOpenFormEventArgs e) {
        LicenseFormPlugin.checkLicense(e);
    }
}
