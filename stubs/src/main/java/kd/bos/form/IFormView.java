// Stand-in for the form platform's form view: what a plugin shows and opens.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getEntityId();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends FormShowParameter> T getFormShowParameter();

    <T extends Control> T getControl(String key);

    IFormView getParentView();

    IFormView getViewNoPlugin(String pageId);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void showTipNotification(String msg);

    void showTipNotification(String msg, Integer millis);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, Integer millis);

    void showMessage(String msg);

    void showMessage(String msg, String detail, MessageTypes type);

    void showErrMessage(String msg, String title);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    void updateView();

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void addClientCallBack(String name, int millis);

    OperationResult invokeOperation(String operateKey);

    void openUrl(String url);

    void download(String url);

    void showOperationResult(OperationResult result, String title);

    void showLoading(kd.bos.dataentity.entity.LocaleString text);

    void hideLoading();

    <T> T getService(Class<T> type);
}
