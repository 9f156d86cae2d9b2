// Stand-in for the card wallet (invoices kept in the user's phone card package): it only delivers a pushed message to the page.
package cardwallet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.FormView;

public final class CardWallet {
    private CardWallet() {
    }

    /** The user picked these invoices in the card wallet; the wallet pushes them to the page as its "pushData" message. */
    public static void push(FormView page, String controlKey, JSONArray invoices) {
        JSONObject data = new JSONObject();
        data.put("invoiceData", invoices);
        JSONObject message = new JSONObject();
        message.put("resource", "wxcard");
        message.put("type", "updateSelected");
        message.put("data", data);
        page.customEvent(controlKey, "pushData", message.toJSONString());
    }
}
