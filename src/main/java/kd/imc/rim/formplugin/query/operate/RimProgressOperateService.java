/*
 * Handles the close of the processing-progress window. It acts only when the event's action id
 * equals this service's type and the window returned data. It then stores that data as JSON in the
 * plugin's page cache before asking the plugin to show the result-ready confirmation.
 */
package kd.imc.rim.formplugin.query.operate;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.utils.DeductionUtils;

/**
 * 税局处理进度窗口：窗口关闭时带回已完成批次的结果，按勾选确认的结果展示
 */
public class RimProgressOperateService extends InvoiceOperateService {

    public RimProgressOperateService(String actionId, AbstractFormPlugin plugin) {
        this.type = actionId;
        this.plugin = plugin;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // 用户中途关闭进度窗口时没有结果，不提示
        if (!type.equals(event.getActionId()) || event.getReturnData() == null) {
            return;
        }
        // The cache write comes before the confirmation call, which is passed only the plugin.
        plugin.getPageCache().put(DeductionUtils.OPERATION_RESULT, SerializationUtils.toJsonString(event.getReturnData()));
        DeductionUtils.showResultReadySelectConfirm(plugin);
    }
}
