/*
 * Starts a select or select-result run as a background job. It copies the task type, JSON
 * parameter and title from SelectTaskInfo into the job parameters and names the job after the
 * title. It also registers a close callback on the calling plugin, so that plugin receives the
 * job's feedback under the info's callback action id.
 */
package kd.imc.rim.schedule.deduction;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.imc.rim.common.model.tax.SelectTaskInfo;

/**
 * 勾选的后台任务
 */
public class SelectInvoiceTask {

    /**
     * 以后台任务运行 info 的任务类（参数 taskType、param、title）；任务结束时回调 plugin（回调标识为
     * info 的 callbackActionId），返回数据 taskinfo.data 为任务反馈的结果
     */
    public static void dispatchJobTask(AbstractFormPlugin plugin, SelectTaskInfo info) {
        Map<String, Object> params = new HashMap<>(4);
        // These three keys are the ones SelectInvoiceTaskClick.execute reads from its parameter
        // map.
        params.put("taskType", info.getTaskType());
        params.put("param", info.getParamJson());
        params.put("title", info.getTitle());
        JobFormInfo jobFormInfo = new JobFormInfo();
        jobFormInfo.setJobName(info.getTitle());
        jobFormInfo.setTaskClassname(info.getTaskClassName());
        jobFormInfo.setParams(params);
        // A closedCallBack such as RimProgressOperateService's acts only when this action id
        // equals its own type.
        jobFormInfo.setCloseCallBack(new CloseCallBack(plugin, info.getCallbackActionId()));
        JobForm.dispatch(jobFormInfo, plugin.getView());
    }
}
