/*
 * Computes how closely selected invoice lines match selected inbound-receipt lines and stores the
 * percentage on the caller's JSON object. realTimeMatch reads three weights and an amount
 * tolerance from the rule object. It flattens both bill arrays into item lists with items and
 * totals amounts and quantities with sum. It then scores each pair of totals with score, scores
 * names with nameScore and takes the weighted average. Missing numbers anywhere count as zero
 * through nvl, and the class keeps no state, so calls are independent.
 */
package kd.imc.rim.common.billmatch.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 发票明细与入库单明细的匹配度
 */
public class BillMatchDegreeUtil {
    /**
     * Scale of every component score, so each lands between 0 and 100 before weighting.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * 实时计算选中的发票明细和入库单明细的匹配度，写入 data 的 matchingDegree（0-100，两位小数）。
     * 匹配度是金额、数量、名称三项得分按规则权重的加权平均：
     * 金额：两边合计之差在规则容差内得 100 分，否则得 100 ×（1 - 差额 / 较大合计），折扣行的负数金额计入发票合计；
     * 数量：同金额，没有容差；
     * 名称：发票明细名称（去掉 *税收分类* 前缀）与任一入库单物料名称互相包含（不分大小写）即算匹配，
     * 得分为匹配的发票明细（不含折扣行）所占比例。
     * @param autoMatch 是否自动匹配，手工匹配传 false；两者算法相同
     */
    public static void realTimeMatch(JSONArray invoices, JSONArray instockBills, JSONObject data,
            DynamicObject rule, boolean autoMatch) {
        // A null rule is rejected before any weight is read, giving a business error instead of a
        // null dereference on the first getBigDecimal.
        if (rule == null) {
            throw new KDBizException(ResManager.loadKDString("匹配规则不存在，请检查匹配规则设置。", "BillMatchDegreeUtil_0", "imc-rim-common"));
        }
        // Each weight defaults to zero when unset, so an unset weight drops that component from
        // both the weighted sum and the divisor.
        BigDecimal amountWeight = nvl(rule.getBigDecimal("amount_weight"));
        BigDecimal quantityWeight = nvl(rule.getBigDecimal("quantity_weight"));
        BigDecimal nameWeight = nvl(rule.getBigDecimal("name_weight"));
        BigDecimal totalWeight = amountWeight.add(quantityWeight).add(nameWeight);
        // Weights that are all missing, or that sum to zero or less, would leave the final
        // division without a meaningful divisor, so a positive total is required.
        if (totalWeight.signum() <= 0) {
            throw new KDBizException(ResManager.loadKDString("匹配规则未设置权重。", "BillMatchDegreeUtil_1", "imc-rim-common"));
        }
        List<JSONObject> invoiceItems = items(invoices);
        List<JSONObject> instockItems = items(instockBills);
        // Worked example: weights 50/30/20 with amount score 100, quantity score 80 and name score
        // 50 give (5000 + 2400 + 1000) / 100 = 84.00. Dividing by the total weight means weights
        // need not add up to 100, and quantity is scored with zero tolerance.
        BigDecimal degree = amountWeight.multiply(score(sum(invoiceItems, "amount"), sum(instockItems, "amount"),
                        nvl(rule.getBigDecimal("amount_tolerance"))))
                .add(quantityWeight.multiply(score(sum(invoiceItems, "quantity"), sum(instockItems, "quantity"), BigDecimal.ZERO)))
                .add(nameWeight.multiply(nameScore(invoiceItems, instockItems)))
                .divide(totalWeight, 2, RoundingMode.HALF_UP);
        data.put("matchingDegree", degree);
    }

    /**
     * A difference within the tolerance, inclusive, scores full marks; otherwise the difference is
     * taken as a share of the larger absolute total. Example: 1000 against 950 with tolerance 10
     * gives diff 50, ratio 0.05 and score 95. The floor at zero matters when totals differ by more
     * than the larger one, e.g. 100 against -100 gives ratio 2 and would otherwise score -100.
     */
    private static BigDecimal score(BigDecimal a, BigDecimal b, BigDecimal tolerance) {
        BigDecimal diff = a.subtract(b).abs();
        if (diff.compareTo(tolerance) <= 0) {
            return HUNDRED;
        }
        BigDecimal max = a.abs().max(b.abs());
        return HUNDRED.multiply(BigDecimal.ONE.subtract(diff.divide(max, 6, RoundingMode.HALF_UP))).max(BigDecimal.ZERO);
    }

    /**
     * Counts non-discount invoice lines whose cleaned goods name overlaps some cleaned material
     * name, each line at most once because of the break. Empty names never match, which matters
     * because every string contains the empty string. Example: 3 eligible lines with 2 matched
     * give 66.666667; with no eligible lines the score is zero, not full.
     */
    private static BigDecimal nameScore(List<JSONObject> invoiceItems, List<JSONObject> instockItems) {
        int total = 0;
        int matched = 0;
        for (JSONObject inv : invoiceItems) {
            // Discount lines are left out of both the matched count and the total, so they neither
            // raise nor lower the name score.
            if ("1".equals(inv.getString("discountType"))) {
                continue;
            }
            total++;
            String goods = name(inv.getString("goodsName"));
            for (JSONObject instock : instockItems) {
                String material = name(instock.getString("materialName"));
                if (!goods.isEmpty() && !material.isEmpty() && (goods.contains(material) || material.contains(goods))) {
                    matched++;
                    break;
                }
            }
        }
        return total == 0 ? BigDecimal.ZERO
                : HUNDRED.multiply(new BigDecimal(matched)).divide(new BigDecimal(total), 6, RoundingMode.HALF_UP);
    }

    /** 发票上的名称形如 *钢材*螺纹钢，比较时去掉税收分类 */
    private static String name(String name) {
        // Only a leading *...* segment is removed, then the rest is trimmed and lower-cased, so
        // "*X* Steel" becomes "steel". A null name becomes an empty string, which nameScore treats
        // as never matching.
        return name == null ? "" : name.replaceFirst("^\\*[^*]*\\*", "").trim().toLowerCase();
    }

    /**
     * Flattens the items arrays of every bill into one list in bill order; a null bills array or a
     * bill without items contributes nothing.
     */
    private static List<JSONObject> items(JSONArray bills) {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; bills != null && i < bills.size(); i++) {
            JSONArray arr = bills.getJSONObject(i).getJSONArray("items");
            for (int j = 0; arr != null && j < arr.size(); j++) {
                items.add(arr.getJSONObject(j));
            }
        }
        return items;
    }

    /**
     * Adds the field across all items, discount lines included, counting a missing value as zero;
     * an empty list sums to zero.
     */
    private static BigDecimal sum(List<JSONObject> items, String key) {
        BigDecimal sum = BigDecimal.ZERO;
        for (JSONObject item : items) {
            sum = sum.add(nvl(item.getBigDecimal(key)));
        }
        return sum;
    }

    private static BigDecimal nvl(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
