/*
 * Runs checks across a batch of invoices held in one JSON object, editing each invoice's
 * verifyResult array and errorLevel in place. The sequence-number rule works in two passes. First
 * it groups the numeric invoice numbers by seller tax number and invoice code. Then it marks every
 * invoice whose number has a neighbour in its own group.
 */
package kd.imc.rim.common.invoice.verify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;

/**
 * 一批发票之间的校验
 */
public class VerifyService {

    /**
     * The rule name that tags this check's entries in verifyResult, so that later runs can find
     * and remove them.
     */
    private static final String RULE = "sequence_no";

    /**
     * 连号校验：同一销售方同一发票代码的发票号码相连时，这些发票得到轻度提醒（verifyResult 中 config 2，合规等级 3 降为 2）。
     * 每次先去掉上次的结果，号码不再相连（如相邻的发票已删除）的发票恢复为合规。customParam 为校验参数，本规则不需要
     */
    public static void verifySequenceNo(Map<String, Object> customParam, JSONObject invoices) {
        // Maps each group key to all the numeric invoice numbers in that group. Duplicates are
        // kept, which does not affect the contains checks.
        Map<String, List<Long>> numbers = new HashMap<>();
        for (String key : invoices.keySet()) {
            JSONObject invoice = invoices.getJSONObject(key);
            if (number(invoice) != null) {
                numbers.computeIfAbsent(group(invoice), k -> new ArrayList<>()).add(number(invoice));
            }
        }
        String msg = ResManager.loadKDString("存在连号发票", "VerifyService_0", "imc-rim-common");
        for (String key : invoices.keySet()) {
            JSONObject invoice = invoices.getJSONObject(key);
            JSONArray results = invoice.getJSONArray("verifyResult");
            results = results == null ? new JSONArray() : results;
            // Removing the previous entry first keeps repeated runs from stacking results. had
            // records whether such an entry existed, which the restore branch needs.
            boolean had = results.removeIf(r -> RULE.equals(((JSONObject) r).getString("rule")));
            Long no = number(invoice);
            List<Long> same = numbers.get(group(invoice));
            String level = invoice.getString("errorLevel");
            // For example, take seller T and code C with numbers 100, 101 and 105: 100 and 101
            // each find a neighbour and get the reminder, while 105 does not. A null number
            // short-circuits the check, so same is read only for invoices that were grouped.
            if (no != null && (same.contains(no - 1) || same.contains(no + 1))) {
                JSONObject result = new JSONObject();
                result.put("config", "2");
                result.put("msg", msg);
                result.put("rule", RULE);
                results.add(result);
                invoice.put("errorLevel", "3".equals(level) ? "2" : level);
            } else if (had && "2".equals(level) && results.stream().noneMatch(r -> "2".equals(((JSONObject) r).getString("config")))) {
                invoice.put("errorLevel", "3");
            }
            invoice.put("verifyResult", results);
        }
    }

    private static Long number(JSONObject invoice) {
        String no = invoice.getString("invoiceNo");
        // Up to 18 digits always fits in a long. Leading zeros are dropped, so 00123 and 123 count
        // as the same number.
        return StringUtils.isNotBlank(invoice.getString("salerTaxNo")) && no != null && no.matches("\\d{1,18}") ? Long.valueOf(no) : null;
    }

    private static String group(JSONObject invoice) {
        // A missing invoice code becomes empty, so invoices without a code are grouped per seller.
        return invoice.getString("salerTaxNo") + "_" + StringUtils.defaultString(invoice.getString("invoiceCode"));
    }
}
