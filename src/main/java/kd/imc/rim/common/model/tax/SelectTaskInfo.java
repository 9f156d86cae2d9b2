/*
 * An immutable value describing one background selection task. Every field is set once in the
 * constructor and only read afterwards. The task class is held by name and its parameters as a
 * JSON string, so whatever runs the task has to resolve the class and parse the parameters itself.
 */
package kd.imc.rim.common.model.tax;

/**
 * 后台勾选任务：标题、任务结束时的回调标识、任务类、任务类型（1 提交勾选，2 查询勾选结果）和参数（JSON）
 */
public class SelectTaskInfo {

    private final String title;

    private final String callbackActionId;

    private final String taskClassName;

    private final String taskType;

    private final String paramJson;

    public SelectTaskInfo(String title, String callbackActionId, String taskClassName, String taskType, String paramJson) {
        this.title = title;
        this.callbackActionId = callbackActionId;
        this.taskClassName = taskClassName;
        this.taskType = taskType;
        this.paramJson = paramJson;
    }

    public String getTitle() {
        return title;
    }

    public String getCallbackActionId() {
        return callbackActionId;
    }

    public String getTaskClassName() {
        return taskClassName;
    }

    public String getTaskType() {
        return taskType;
    }

    public String getParamJson() {
        return paramJson;
    }
}
