// Stand-in for the form platform's description of a job run from a form: its task class, params and close callback.
package kd.bos.schedule.form;

import java.util.Map;

import kd.bos.form.CloseCallBack;

public class JobFormInfo {
    private String jobName;
    private String taskClassname;
    private Map<String, Object> params;
    private CloseCallBack closeCallBack;

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
