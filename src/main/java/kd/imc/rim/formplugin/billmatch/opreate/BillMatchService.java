/*
 * Backs the bill-matching page. It summarizes invoice and receipt lines for the title bar, pushes
 * data and an operation to the custom matching control, and saves a confirmed match. Saving builds
 * one rim_bill_match record holding an invoice entry and an instock entry. It first rejects any
 * line whose bill id and column were stored by an earlier match, and it requires both entries to
 * be non-empty before anything is written.
 */
package kd.imc.rim.formplugin.billmatch.opreate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 单据匹配：匹配控件的数据和匹配结果的保存
 */
public class BillMatchService {
    /** 匹配记录：一次匹配的发票明细行和入库单明细行 */
    private static final String MATCH_ENTITY = "rim_bill_match";

    /**
     * 标题信息：发票明细行数（不含折扣行）和金额合计、入库单明细行数和金额合计，放到 data 的 titleInfo
     */
    public static void setShowTitleInfo(JSONObject data) {
        if (data == null) {
            return;
        }
        // Both arrays are summed the same way, so invoice and receipt figures are directly
        // comparable in the title.
        BigDecimal[] invoice = totals(data.getJSONArray("invoicesData"));
        BigDecimal[] instock = totals(data.getJSONArray("instockBill"));
        JSONObject title = new JSONObject();
        title.put("invoiceCount", invoice[0].intValue());
        title.put("invoiceAmount", invoice[1]);
        title.put("instockCount", instock[0].intValue());
        title.put("instockAmount", instock[1]);
        data.put("titleInfo", title);
    }

    /**
     * Returns {line count, amount}. The count skips lines whose discountType is "1", but the
     * amount adds every line, discount lines included. For example, lines of 100 and -10 with the
     * second a discount give count 1 and amount 90. Missing arrays count as zero.
     */
    private static BigDecimal[] totals(JSONArray bills) {
        BigDecimal[] totals = {BigDecimal.ZERO, BigDecimal.ZERO};
        for (int i = 0; bills != null && i < bills.size(); i++) {
            JSONArray items = bills.getJSONObject(i).getJSONArray("items");
            for (int j = 0; items != null && j < items.size(); j++) {
                JSONObject item = items.getJSONObject(j);
                if (!"1".equals(item.getString("discountType"))) {
                    totals[0] = totals[0].add(BigDecimal.ONE);
                }
                BigDecimal amount = item.getBigDecimal("amount");
                // A line without an amount is skipped instead of failing the sum.
                totals[1] = amount == null ? totals[1] : totals[1].add(amount);
            }
        }
        return totals;
    }

    /**
     * 把数据和操作发给页面上的匹配控件；saveMatch、finish 时控件以同名自定义事件回传选中的明细和匹配度
     */
    public static void openCustom(JSONObject data, String operate, CustomControl control, String pageId) {
        Map<String, Object> param = new HashMap<>(8);
        param.put("operate", operate);
        param.put("data", data);
        param.put("pageId", pageId);
        // 时间戳：相同的数据再次发送时控件也会刷新
        param.put("time", System.currentTimeMillis());
        control.setData(param);
    }

    /**
     * 保存匹配结果：一条匹配记录，含发票明细行（serialNo + column）和入库单明细行（instockBillId + column）。
     * 已保存过匹配的明细行不能再次匹配。
     * @param matchType 匹配方式，1 手工匹配
     */
    public static void saveMatch(JSONArray invoices, JSONArray instockBills, String matchType, BigDecimal matchDegree) {
        DynamicObject match = BusinessDataServiceHelper.newDynamicObject(MATCH_ENTITY);
        // Invoices are checked before receipts. A repeated invoice line throws before the receipts
        // are looked at, and nothing is saved in either case.
        addRows(match, "invoice_entry", invoices, "serialNo", "serial_no",
                ResManager.loadKDString("发票%1$s第%2$s行明细已匹配，不能重复匹配。", "BillMatchService_95", "imc-rim-formplugin"));
        addRows(match, "instock_entry", instockBills, "instockBillId", "instock_bill_id",
                ResManager.loadKDString("入库单%1$s第%2$s行明细已匹配，不能重复匹配。", "BillMatchService_96", "imc-rim-formplugin"));
        // A selection with bills but no item lines also fails here, because rows are only added
        // per item.
        if (match.getDynamicObjectCollection("invoice_entry").isEmpty() || match.getDynamicObjectCollection("instock_entry").isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请选择对应的入库单明细后再匹配。", "BillMatchService_44", "imc-rim-formplugin"));
        }
        match.set("match_type", matchType);
        match.set("match_degree", matchDegree);
        match.set("match_time", new Date());
        // The save happens only after every check passes, so a thrown exception leaves no partial
        // match record.
        SaveServiceHelper.save(new DynamicObject[]{match});
    }

    private static void addRows(DynamicObject match, String entry, JSONArray bills, String idKey, String idField, String matchedMsg) {
        DynamicObjectCollection rows = match.getDynamicObjectCollection(entry);
        // The bill ids only narrow the lookup to earlier matches that involve these bills.
        Set<String> ids = new HashSet<>();
        for (int i = 0; bills != null && i < bills.size(); i++) {
            ids.add(bills.getJSONObject(i).getString(idKey));
        }
        Set<String> matched = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(MATCH_ENTITY, entry + "." + idField + " as id," + entry + ".column_no as col",
                new QFilter[]{new QFilter(entry + "." + idField, "in", ids)})) {
            // Earlier matches become keys "billId:column", for example bill 1001 column 3 gives
            // "1001:3". They are compared with the same format built from the request below.
            matched.add(row.getString("id") + ":" + row.getString("col"));
        }
        for (int i = 0; bills != null && i < bills.size(); i++) {
            JSONObject bill = bills.getJSONObject(i);
            JSONArray items = bill.getJSONArray("items");
            for (int j = 0; items != null && j < items.size(); j++) {
                JSONObject item = items.getJSONObject(j);
                if (matched.contains(bill.getString(idKey) + ":" + item.getString("column"))) {
                    // matchedMsg takes the bill id as %1$s and the column as %2$s.
                    throw new KDBizException(String.format(matchedMsg, bill.getString(idKey), item.getString("column")));
                }
                DynamicObject row = rows.addNew();
                row.set(idField, bill.getString(idKey));
                row.set("column_no", item.getString("column"));
                // The amount is stored exactly as sent and may be null.
                row.set("amount", item.getBigDecimal("amount"));
            }
        }
    }
}
