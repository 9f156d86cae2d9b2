/*
 * Asks the deduction service for digital accounts for a list of tax numbers. It turns the
 * response's data object into a map from tax number to account list.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;

/**
 * 数电账号授权
 */
public class AllEleAuthUtil {

    private static final Log LOGGER = LogFactory.getLog(AllEleAuthUtil.class);

    /**
     * 各税号在税局可用于进项业务的数电账号（account、name、isdefault、channeltype…），没有账号的税号不在结果中
     */
    public static Map<String, List<JSONObject>> getAllAvailableInputAccounts(List<String> taxNos) {
        JSONObject param = new JSONObject();
        param.put("taxNos", taxNos);
        // All tax numbers go in one request.
        JSONObject response = DeductService.request("/account/list", param);
        Map<String, List<JSONObject>> accounts = new LinkedHashMap<>();
        // On failure the description is logged at info level and an empty map is returned, so
        // callers see the same result as when no accounts exist.
        if (!ResultContant.isSuccess(response)) {
            LOGGER.info("查询数电账号失败：" + response.getString("description"));
            return accounts;
        }
        JSONObject data = response.getJSONObject("data");
        // Only tax numbers present as keys in data appear; the LinkedHashMap keeps them in the
        // order data is iterated.
        for (String taxNo : data.keySet()) {
            JSONArray list = data.getJSONArray(taxNo);
            // Each array element becomes a JSONObject; for example, an array of two accounts
            // yields a list of two.
            accounts.put(taxNo, list.toJavaList(JSONObject.class));
        }
        return accounts;
    }
}
