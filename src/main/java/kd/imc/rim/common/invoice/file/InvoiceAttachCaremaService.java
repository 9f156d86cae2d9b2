/*
 * Sets up the camera-upload control by sending it one settings map. A null control is ignored and
 * nothing is sent.
 */
package kd.imc.rim.common.invoice.file;

import java.util.HashMap;
import java.util.Map;

import kd.bos.ext.form.control.CustomControl;

/**
 * 移动端拍照上传控件：点击按钮拍照或选图，上传到文件服务后以自定义事件 cameraUpload 送回
 * {fileArray: [{status, url, name}]}（status 为 success 的是上传成功的文件）
 */
public class InvoiceAttachCaremaService {

    /**
     * 初始化拍照控件：绑定到按钮 buttonKey，multiple 为能否一次选多张
     */
    public void initH5AttachUpload(Boolean multiple, CustomControl control, String buttonKey) {
        if (control == null) {
            return;
        }
        Map<String, Object> data = new HashMap<>(4);
        data.put("button", buttonKey);
        // A null multiple flag is treated as false, the same as an explicit false.
        data.put("multiple", Boolean.TRUE.equals(multiple));
        data.put("accept", "image/*");
        data.put("event", "cameraUpload");
        control.setData(data);
    }
}
