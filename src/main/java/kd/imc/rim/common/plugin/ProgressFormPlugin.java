/*
 * Base form plugin for polling progress. startProcess sets a page-cache flag and shows the loading
 * mask. While the flag is set, the page's dialogProcess custom event is forwarded to the
 * overridable dialogProcess method. stopProcess clears the flag and hides the mask.
 */
package kd.imc.rim.common.plugin;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 带进度提示的页面：startProcess 显示进度遮罩，遮罩显示期间页面脚本定时发送自定义事件 dialogProcess，
 * 每次都调用 dialogProcess(eventArgs) 查询后台处理结果，直到 stopProcess。
 */
public abstract class ProgressFormPlugin extends AbstractFormPlugin {

    /** 页面脚本定时发送的自定义事件 */
    public static final String DIALOG_PROCESS = "dialogProcess";

    /** 页面缓存：进度处理中 */
    private static final String PROCESSING = "progress_processing";

    /**
     * 显示进度遮罩（提示取第一个），开始轮询
     */
    protected void startProcess(String... tips) {
        getPageCache().put(PROCESSING, "1");
        // Only the first tip is shown; null or no tips show an empty text.
        getView().showLoading(new LocaleString(tips == null || tips.length == 0 ? "" : tips[0]));
    }

    /**
     * 结束轮询并关闭进度遮罩；可重复调用
     */
    protected void stopProcess() {
        // Removing the flag first means events that arrive after stopping are ignored by
        // customEvent.
        getPageCache().remove(PROCESSING);
        getView().hideLoading();
    }

    /**
     * 每次轮询时调用，由页面查询并展示处理结果
     */
    public void dialogProcess(String eventArgs) {
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // Both the event name and the flag must match, so polling events that outlive a stopped
        // process do nothing.
        if (DIALOG_PROCESS.equals(e.getEventName()) && "1".equals(getPageCache().get(PROCESSING))) {
            dialogProcess(e.getEventArgs());
        }
    }
}
