/*
 * Totals downloaded invoices per row type into an insertion-ordered map. The caller creates the
 * map once with initStatisticMap, then passes each invoice with its row type to getStatictMapData.
 * Afterwards each type holds one row with a count, amount and tax for each purpose.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.imc.rim.common.utils.BigDecimalUtil;

/**
 * 按发票在本地汇总抵扣统计表：每个统计行类型一行，分可抵扣（用途 1）和不抵扣（用途 2）
 */
public class StatisticService {

    /**
     * 空的统计表，按行出现的先后排列
     */
    public static Map<String, JSONObject> initStatisticMap() {
        return new LinkedHashMap<>();
    }

    /**
     * 把一张发票（taxNo 下载的发票 JSON）计入它所属类型的统计行
     */
    public static void getStatictMapData(Map<String, JSONObject> statisticMap, JSONObject invoice, String awsType) {
        // The first invoice of a type creates its row with all six counters at zero, so the adds
        // below never meet a missing key.
        JSONObject row = statisticMap.computeIfAbsent(awsType, k -> new JSONObject()
                .fluentPut("deductibleNum", 0).fluentPut("deductibleAmount", BigDecimal.ZERO).fluentPut("deductibleTax", BigDecimal.ZERO)
                .fluentPut("unDeductibleNum", 0).fluentPut("unDeductibleAmount", BigDecimal.ZERO).fluentPut("unDeductibleTax", BigDecimal.ZERO));
        String prefix;
        if ("1".equals(invoice.getString("deductionPurpose"))) {
            prefix = "deductible";
        } else if ("2".equals(invoice.getString("deductionPurpose"))) {
            prefix = "unDeductible";
        } else {
            // An invoice with any other purpose, or none, still creates the zeroed row but adds
            // nothing to it.
            return;
        }
        row.put(prefix + "Num", row.getIntValue(prefix + "Num") + 1);
        // Both values are converted by transDecimal before adding. For example, deductible
        // invoices of 100 and 50.5 give deductibleNum 2 and deductibleAmount 150.5.
        row.put(prefix + "Amount", row.getBigDecimal(prefix + "Amount").add(BigDecimalUtil.transDecimal(invoice.get("invoiceAmount"))));
        row.put(prefix + "Tax", row.getBigDecimal(prefix + "Tax").add(BigDecimalUtil.transDecimal(invoice.get("effectiveTaxAmount"))));
    }
}
