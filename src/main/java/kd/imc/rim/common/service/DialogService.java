/*
 * Drives a progress dialog rendered by a custom control. show sends the id, the visible flag, the
 * text lines and the polling interval in one data map; hide sends only visible false.
 */
package kd.imc.rim.common.service;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.ext.form.control.CustomControl;

/**
 * 进度对话框：通过自定义控件在页面上显示/关闭进度框。
 * 显示期间，页面每隔 interval 毫秒触发一次自定义事件 dialog，事件参数为 {"dialogId": 对话框标识}
 */
public class DialogService {

    private final CustomControl control;

    /**
     * All later calls write their data to this control.
     */
    public DialogService(CustomControl control) {
        this.control = control;
    }

    /**
     * 显示(或刷新)进度框
     *
     * @param dialogId 对话框标识，随 dialog 事件带回
     * @param contents 进度框中显示的各行文字
     * @param interval 触发 dialog 事件的间隔(毫秒)
     */
    public void show(String dialogId, String[] contents, int interval) {
        // Every show call builds the full map with all four keys, so repeated calls carry the
        // complete state.
        Map<String, Object> data = new HashMap<>(8);
        data.put("dialogId", dialogId);
        data.put("visible", Boolean.TRUE);
        // Each array element becomes one line, in array order.
        data.put("content", Arrays.asList(contents));
        data.put("interval", interval);
        control.setData(data);
    }

    /**
     * 关闭进度框，页面停止触发 dialog 事件
     */
    public void hide() {
        // Only visible is sent; dialogId, content and interval are not repeated.
        Map<String, Object> data = new HashMap<>(2);
        data.put("visible", Boolean.FALSE);
        control.setData(data);
    }
}
