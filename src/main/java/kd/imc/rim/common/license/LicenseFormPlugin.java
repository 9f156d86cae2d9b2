/*
 * Holds the license check that the bill and list plugin bases also use. The rim app license is
 * checked in preOpenForm. A missing license cancels the opening, with a message that carries the
 * license service's reason.
 */
package kd.imc.rim.common.license;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.LicenseCheckResult;
import kd.bos.license.LicenseServiceHelper;

/**
 * 需要产品许可的表单插件基类：打开表单前校验发票管理模块的许可，没有许可时不打开表单。
 */
public abstract class LicenseFormPlugin extends AbstractFormPlugin {

    private static final String APP_NUMBER = "rim";

    @Override
    public final void preOpenForm(PreOpenFormEventArgs e) {
        checkLicense(e);
    }

    /**
     * 校验许可，没有许可时取消打开并给出提示
     */
    static void checkLicense(PreOpenFormEventArgs e) {
        LicenseCheckResult result = LicenseServiceHelper.checkLicense(APP_NUMBER);
        // Only the cancel flag and the message are set, so a licensed form opens untouched.
        if (!result.getHasLicense()) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("未获得发票管理的产品许可，无法打开页面：%s", "LicenseFormPlugin_0",
                    "imc-rim-common", result.getMsg()));
        }
    }
}
