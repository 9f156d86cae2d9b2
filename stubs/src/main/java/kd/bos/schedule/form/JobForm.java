// Stand-in for the form platform's job progress form: runs the job's task on a pool thread, then closes and hands
// back {"taskinfo": {"status", "data": the task's custom data as JSON}} to the form that dispatched it.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.stub.FormView;
import kd.bos.threads.ThreadPools;

public class JobForm {
    public static void dispatch(JobFormInfo info, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_jobprogress");
        parameter.setCaption(info.getJobName());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(info.getCloseCallBack());
        view.showForm(parameter);
        // The view must be this host's FormView, because the progress form is read from its
        // lastChild; the platform's dispatch takes any IFormView.
        FormView progress = ((FormView) view).lastChild;
        ThreadPools.executeOnceIncludeRequestContext("job-" + info.getJobName(), () -> {
            Map<String, Object> taskInfo = new HashMap<>();
            try {
                AbstractTask task = (AbstractTask) Class.forName(info.getTaskClassname()).getDeclaredConstructor().newInstance();
                task.execute(RequestContext.get(), info.getParams());
                taskInfo.put("status", "COMPLETED");
                taskInfo.put("data", task.getCustomData() == null ? null : JSON.toJSONString(task.getCustomData()));
            } catch (Exception e) {
                taskInfo.put("status", "FAILED");
            }
            Map<String, Object> data = new HashMap<>();
            data.put("taskinfo", taskInfo);
            progress.returnDataToParent(data);
            progress.close();
        });
    }
}
