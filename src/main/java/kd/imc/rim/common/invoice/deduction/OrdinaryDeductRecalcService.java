/*
 * Recomputes the deductible tax of not-yet-selected invoices for a set of organizations, using the
 * organization's ordinary calculation rule. Progress is reported through a shared cache entry
 * keyed by batch number. recalc loads the single config, queries the matching invoices and asks
 * deductibleTax for each amount. It saves each invoice on its own and rewrites the progress JSON
 * after every invoice, so a poller sees the counts grow.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 普通抵扣计算的重算：按组织的抵扣配置（rim_deduct_config.ordinary_calc_rule）重算开票日期在 2026-01-01
 * 及以后、未勾选的发票的可抵扣税额。进度写在共享缓存 ordinary_recalc_progress:批次号 中：
 * {finished, total, success, errMsg}，结束时（包括出错）finished 一定为 true。
 */
public class OrdinaryDeductRecalcService {

    private static final Log LOGGER = LogFactory.getLog(OrdinaryDeductRecalcService.class);

    /** 抵扣规则：1 按票面税额，2 按价税合计 ÷ (1 + 9%) × 9% 计算 */
    public static final String RULE_FACE_TAX = "1";

    public static final String RULE_CALC = "2";

    private static final BigDecimal RATE = new BigDecimal("0.09");

    /**
     * Passed as the expiry of every progress write, so the entry lives that long after the last
     * write.
     */
    private static final int PROGRESS_TIMEOUT = 3600;

    /**
     * The counters sit outside the try so the finally block can publish how far the run got, even
     * when config loading or a save throws; invoices saved before a failure keep their new amount.
     */
    public void recalc(List<Long> orgIds, String batchNo) {
        String key = "ordinary_recalc_progress:" + batchNo;
        JSONObject progress = new JSONObject();
        progress.put("finished", false);
        int total = 0;
        int success = 0;
        try {
            DynamicObject config = BusinessDataServiceHelper.loadSingle("rim_deduct_config", "ordinary_calc_rule",
                    new QFilter("createorg", "in", orgIds).or("useorg", "in", orgIds).toArray());
            if (config == null) {
                throw new IllegalStateException(ResManager.loadKDString("组织没有抵扣配置。", "OrdinaryDeductRecalcService_0", "imc-rim-common"));
            }
            String rule = config.getString("ordinary_calc_rule");
            // "Unselected" covers an authenticate flag of "0", an empty string or no value at all,
            // and each needs its own condition; the date bound is fixed in code.
            QFilter filter = new QFilter("org", "in", orgIds)
                    .and("invoice_date", ">=", DateUtils.stringToDate("2026-01-01", "yyyy-MM-dd"))
                    .and(new QFilter("authenticate_flag", "in", Arrays.asList("0", "")).or("authenticate_flag", "is null", null));
            DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "total_tax_amount,total_amount,effective_tax_amount",
                    filter.toArray());
            total = invoices.length;
            for (DynamicObject invoice : invoices) {
                // A null amount leaves the invoice unsaved; it still counts in total but not in
                // success.
                BigDecimal tax = deductibleTax(rule, invoice);
                if (tax != null) {
                    invoice.set("effective_tax_amount", tax);
                    SaveServiceHelper.update(new DynamicObject[]{invoice});
                    success++;
                }
                progress.put("total", total);
                progress.put("success", success);
                CacheHelper.put(key, progress.toJSONString(), PROGRESS_TIMEOUT);
            }
        } catch (RuntimeException e) {
            LOGGER.error("普通抵扣重算失败", e);
            progress.put("errMsg", e.getMessage());
        } finally {
            // Runs after both normal completion and a caught RuntimeException, so pollers can stop
            // on finished; errMsg is present only after a failure.
            progress.put("finished", true);
            progress.put("total", total);
            progress.put("success", success);
            CacheHelper.put(key, progress.toJSONString(), PROGRESS_TIMEOUT);
        }
    }

    /**
     * 按规则的可抵扣税额，缺少计算所需的金额时为 null；其他规则不可抵扣，为 0
     */
    static BigDecimal deductibleTax(String rule, DynamicObject invoice) {
        if (RULE_FACE_TAX.equals(rule)) {
            Object tax = invoice.get("total_tax_amount");
            return tax == null ? null : invoice.getBigDecimal("total_tax_amount");
        }
        // Backs the tax out of a tax-inclusive total: 109.00 × 0.09 = 9.81, then 9.81 ÷ 1.09 =
        // 9.00, rounded half-up to two decimals.
        if (RULE_CALC.equals(rule)) {
            Object amount = invoice.get("total_amount");
            return amount == null ? null : invoice.getBigDecimal("total_amount").multiply(RATE)
                    .divide(BigDecimal.ONE.add(RATE), 2, RoundingMode.HALF_UP);
        }
        return BigDecimal.ZERO;
    }
}
