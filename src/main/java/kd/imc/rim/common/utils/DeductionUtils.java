/*
 * Shows the outcome of deduction-selection and recording operations as notifications or as a
 * message list. Operations add up a JSON result in the page cache under OPERATION_RESULT. Each
 * showResult* entry point picks a title from the cache; showCachedResult then reads the result,
 * removes it and passes it to showResult, which chooses the kind of notification.
 * setStatisticsStatusCahche writes a status for each tax number to the shared cache for other
 * pages.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.ResultContant;

/**
 * 抵扣勾选、入账等操作结果的展示
 */
public class DeductionUtils {

    /** 页面缓存：操作累计的结果 {errcode, successNum, failNum, message, batchNoList} */
    public static final String OPERATION_RESULT = "operation_result";

    /** 统计表状态的缓存有效期（秒） */
    private static final int STATISTICS_STATUS_TIMEOUT = 24 * 3600;

    /**
     * 展示勾选确认的累计结果（标题取页面缓存 deduct_title），展示后清除
     */
    public static void showResultReadySelectConfirm(AbstractFormPlugin plugin) {
        showCachedResult(plugin, plugin.getPageCache().get("deduct_title"));
    }

    /**
     * 展示勾选、撤销勾选的累计结果，展示后清除
     */
    public static void showResultSelect(AbstractFormPlugin plugin) {
        showCachedResult(plugin, plugin.getPageCache().get("deduct_title"));
    }

    /**
     * 展示入账的累计结果（标题取 recorded_title，没有时取 deduct_title），展示后清除
     */
    public static void showResultRecorded(AbstractFormPlugin plugin) {
        String title = plugin.getPageCache().get("recorded_title");
        // A blank recorded_title falls back to deduct_title, so the recording result still gets a
        // heading.
        showCachedResult(plugin, StringUtils.isNotBlank(title) ? title : plugin.getPageCache().get("deduct_title"));
    }

    private static void showCachedResult(AbstractFormPlugin plugin, String title) {
        JSONObject result = JSONObject.parseObject(plugin.getPageCache().get(OPERATION_RESULT));
        // Removing the entry right after reading it means each result is shown only once, and the
        // next operation starts with no cached entry.
        plugin.getPageCache().remove(OPERATION_RESULT);
        showResult(plugin, result, title);
    }

    /**
     * 失败且无提示信息时提示失败原因；成功且无提示信息时提示成功份数；只有一条信息且无成功时直接提示；否则逐条列出
     */
    public static void showResult(AbstractFormPlugin plugin, JSONObject result, String title) {
        // A failure with no message ends here: a null result shows the generic text, and any other
        // result has its description field appended.
        if (!ResultContant.isSuccess(result) && (result == null || StringUtils.isBlank(result.getString("message")))) {
            plugin.getView().showTipNotification(result == null ? ResManager.loadKDString("操作失败", "DeductionUtils_0", "imc-rim-common")
                    : String.format(ResManager.loadKDString("操作失败:%1$s", "DeductionUtils_1", "imc-rim-common"), result.getString("description")));
            return;
        }
        // fastjson getIntValue returns 0 when a count is missing.
        int successNum = result.getIntValue("successNum");
        int failNum = result.getIntValue("failNum");
        String message = result.getString("message");
        if (StringUtils.isBlank(message)) {
            plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("操作成功:%1$s成功%2$s份", "DeductionUtils_2",
                    "imc-rim-common"), title, successNum));
            return;
        }
        String[] messages = message.split(ViewUtil.LINE_SEPARATOR);
        // Example: the message "invoice locked" with successNum 0 shows a single tip. The same
        // message with successNum 2, or any two lines split by the separator, goes to the full
        // list.
        if (successNum == 0 && messages.length == 1) {
            plugin.getView().showTipNotification(messages[0]);
            return;
        }
        ViewUtil.showMessage(plugin, title, message, successNum, failNum);
    }

    /**
     * 记下税号的统计表状态，供其他抵扣页面读取
     */
    public static void setStatisticsStatusCahche(String taxNo, String status) {
        // Entries expire after STATISTICS_STATUS_TIMEOUT, which is 86400 seconds.
        CacheHelper.put("statistics_status:" + taxNo, status, STATISTICS_STATUS_TIMEOUT);
    }
}
