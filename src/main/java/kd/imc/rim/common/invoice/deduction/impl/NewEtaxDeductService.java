/*
 * Login handling for this channel, built on DeductService. One login overload starts the
 * interactive login with a page callback. The other two query login status, and needOpenLoginPage
 * reads the returned data.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.invoice.deduction.DeductService;

/**
 * 数电（电子税务局）收票通道：按税号的数电账号登录后勾选
 */
public class NewEtaxDeductService extends DeductService {

    public NewEtaxDeductService(Long orgId) {
        super(orgId);
    }

    /**
     * 用指定的数电账号登录；账号须输入验证码时打开登录页（回调 loginAfter + 操作标识）并返回 NEED_LOGIN
     */
    public JSONObject login(String taxNo, String account, String operateKey, AbstractFormPlugin plugin) {
        // The callback name joins loginAfter and the operate key, so operateKey Select gives
        // loginAfterSelect and each operation has its own callback name.
        return autoLogin(taxNo, account, plugin, "loginAfter" + operateKey);
    }

    /**
     * 查询账号的登录状态（param：taxNo、account），不打开页面；data.loginStatus 为 1 表示已登录
     */
    public JSONObject login(JSONObject param) {
        return request("/login/status", param);
    }

    /**
     * 查询税号默认账号的登录状态
     */
    public JSONObject login(String taxNo) {
        return login(taxParam(taxNo));
    }

    /**
     * 登录状态的 data 表明账号未登录，须打开登录页
     */
    public boolean needOpenLoginPage(JSONObject data) {
        // A missing data object counts as not logged in, and so does any loginStatus other than
        // "1".
        return data == null || !"1".equals(data.getString("loginStatus"));
    }
}
