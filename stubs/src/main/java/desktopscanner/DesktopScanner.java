// Stand-in for the desktop scanner client on the user's PC: scans when the page has asked it to and reports through the page's custom events.
package desktopscanner;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.stub.FormView;

public final class DesktopScanner {
    private DesktopScanner() {
    }

    /**
     * The user feeds documents (name → content). When the page's scanner control was last told to "scan", each
     * is uploaded and reported as scanner_success {data: {url, name, uploadIndex}}, then scanner_uploadFinish
     * {count}; otherwise nothing happens. Returns the number scanned.
     */
    public static int scan(FormView view, String controlKey, Map<String, byte[]> documents) {
        JSONObject asked = (JSONObject) JSON.toJSON(((CustomControl) view.getControl(controlKey)).getData());
        if (asked == null || !"scan".equals(asked.getString("operate"))) {
            return 0;
        }
        int index = 0;
        for (Map.Entry<String, byte[]> document : documents.entrySet()) {
            JSONObject data = new JSONObject();
            data.put("url", FileServiceFactory.upload(document.getKey(), document.getValue()));
            data.put("name", document.getKey());
            data.put("uploadIndex", ++index);
            JSONObject event = new JSONObject();
            event.put("data", data);
            view.customEvent(controlKey, "scanner_success", event.toJSONString());
        }
        view.customEvent(controlKey, "scanner_uploadFinish", "{\"count\":" + index + "}");
        return index;
    }
}
