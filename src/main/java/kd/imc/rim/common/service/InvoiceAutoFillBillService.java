/*
 * Fills summed invoice amounts into the bill page that opened this view, using a per-entity JSON
 * mapping from configuration. A missing parent view, return data, mapping or invoice list leaves
 * the bill untouched.
 */
package kd.imc.rim.common.service;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.RimConfigUtils;

/**
 * 发票导入单据时自动填写单据：按单据实体配置的映射（rim_fpzs 分组，键 auto_fill_单据实体，值为 {单据字段: 发票字段}），
 * 把导入发票该字段的合计写入调用页面（单据）的字段；没有配置时不填
 */
public class InvoiceAutoFillBillService {

    public void autoFill(IFormView view, JSONObject returnData) {
        IFormView bill = view.getParentView();
        if (bill == null || returnData == null) {
            return;
        }
        // The key is auto_fill_ followed by the bill's entity id.
        String mapping = RimConfigUtils.getConfig("rim_fpzs", "auto_fill_" + bill.getEntityId());
        JSONArray invoices = returnData.getJSONArray("invoiceData");
        if (StringUtils.isBlank(mapping) || invoices == null) {
            return;
        }
        JSONObject fields = JSON.parseObject(mapping);
        // Example: the mapping {"amount":"totalAmount"} with invoices of 100 and 50.5 sets amount
        // to 150.5. A missing or non-numeric invoice field adds 0, and an empty invoice list
        // writes 0.
        for (String billField : fields.keySet()) {
            BigDecimal sum = BigDecimal.ZERO;
            for (int i = 0; i < invoices.size(); i++) {
                sum = sum.add(BigDecimalUtil.transDecimal(invoices.getJSONObject(i).get(fields.getString(billField))));
            }
            bill.getModel().setValue(billField, sum);
        }
    }
}
