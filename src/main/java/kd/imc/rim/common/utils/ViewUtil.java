/*
 * Wraps common view actions for a form plugin: hiding toolbar items, opening modal forms whose
 * closing is reported back to the plugin under an action id, simple and operation-result messages,
 * and the summary row of an entry grid. Every method reaches the view or control through the
 * plugin passed in.
 */
package kd.imc.rim.common.utils;

import java.util.Map;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 界面操作：弹窗、提示、工具栏、表格汇总
 */
public class ViewUtil {

    /** 多行提示信息的行分隔符(也用于 split，须不含正则特殊字符) */
    public static final String LINE_SEPARATOR = "\r\n";

    /**
     * 隐藏工具栏按钮
     */
    public static void hideToolbar(AbstractFormPlugin plugin, String... itemKeys) {
        plugin.getView().setVisible(Boolean.FALSE, itemKeys);
    }

    /**
     * 以模态窗口打开表单，关闭时回调 plugin 的 closedCallBack(actionId)
     */
    public static void openDialog(AbstractFormPlugin plugin, Map<String, Object> customParams, String formId, String actionId) {
        openDialog(plugin, null, customParams, formId, actionId);
    }

    /**
     * 以模态窗口打开表单，caption 为空时用表单自身的标题
     */
    public static void openDialog(AbstractFormPlugin plugin, String caption, Map<String, Object> customParams, String formId,
            String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // Only a null caption keeps the form's own title; an empty string is still set.
        if (caption != null) {
            parameter.setCaption(caption);
        }
        // A null map leaves the parameter's default custom params untouched.
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Ties the close event to this plugin and actionId, so the plugin can tell which dialog
        // closed when several use the same callback.
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(parameter);
    }

    /**
     * 提示框显示(多行)消息
     */
    public static void showMessage(AbstractFormPlugin plugin, String message) {
        plugin.getView().showMessage(message);
    }

    /**
     * 操作结果框：标题 title，message 每行一条警告，共 successNum + failNum 条数据、其中 successNum 条成功
     */
    public static void showMessage(AbstractFormPlugin plugin, String title, String message, int successNum, int failNum) {
        OperationResult result = new OperationResult();
        result.setSuccess(false);
        result.setMessage("");
        // Each non-blank line becomes one Warning entry under title; blank pieces, such as the one
        // after a trailing separator, are skipped. split takes a regex, which LINE_SEPARATOR
        // satisfies because it has no special characters. A null message throws here.
        for (String line : message.split(LINE_SEPARATOR)) {
            if (StringUtils.isNotBlank(line)) {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setLevel(ErrorLevel.Warning);
                errorInfo.setTitle(title);
                errorInfo.setMessage(line);
                result.addErrorInfo(errorInfo);
            }
        }
        result.setShowMessage(false);
        // The total shown is success plus failure, for example 3 and 2 give 5.
        result.setBillCount(successNum + failNum);
        plugin.getView().showOperationResult(result, title);
    }

    /**
     * 设置分录表格底部的汇总行：字段标识 → 汇总值
     */
    public static void setSummaryData(AbstractFormPlugin plugin, String entryKey, Map<String, Object> sums) {
        // The control under entryKey must be an EntryGrid, or this assignment fails with a
        // ClassCastException.
        EntryGrid grid = plugin.getControl(entryKey);
        grid.setFloatButtomData(sums);
    }
}
