/*
 * Groups the deduction-page helpers: channel lookups keyed by tax number, a per-tax-number cache
 * of the current tax period, one organization-month of selling-side amounts, and builders for the
 * select-request JSON. getSkssq uses the channel from getDkType to pick the service when the cache
 * is empty, and updateSkssq relies on getSkssq. The only shared state is the cache entry named by
 * SKSSQ_CACHE plus the tax number.
 */
package kd.imc.rim.common.constant;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;

/**
 * 抵扣勾选：收票通道、税款所属期、勾选请求参数
 */
public class DeductionConstant {

    /** 收票通道配置（imc_config 分组），键为税号，值为通道：1、2、3、6 税局其他通道，4 数电账号，5 乐企 */
    private static final String DEDUCT_CHANNEL = "rim_deduct_channel";

    /** 税局入账通道配置（imc_config 分组），键为税号；未配置时同收票通道 */
    private static final String RECORDED_CHANNEL = "rim_recorded_channel";

    /**
     * Prefix of the cache key; the full key is this prefix followed by the tax number.
     */
    private static final String SKSSQ_CACHE = "rim_skssq_";

    private static final int SKSSQ_TIMEOUT = 24 * 3600;

    /**
     * 税号的收票通道，税号为空或未配置时为空串
     */
    public static String getDkType(String taxNo) {
        // A blank tax number short-circuits, so no configuration lookup is made with an empty key.
        return StringUtils.isBlank(taxNo) ? "" : ImcConfigUtil.getValue(DEDUCT_CHANNEL, taxNo, "");
    }

    /**
     * 税号的税局入账通道
     */
    public static String getRecordedDkType(String taxNo) {
        // The fallback argument is evaluated eagerly, so getDkType runs on every call even when a
        // recorded channel is configured.
        return StringUtils.isBlank(taxNo) ? "" : ImcConfigUtil.getValue(RECORDED_CHANNEL, taxNo, getDkType(taxNo));
    }

    /**
     * 通道 3、5 的勾选、统计为异步处理，发票数据以本地为准
     */
    public static boolean isAsyncRequest(String dkType) {
        return "3".equals(dkType) || "5".equals(dkType);
    }

    /**
     * 缓存税局返回的当前税款所属期（yyyyMM，可有多个，以 ; 分隔）；为空时清除
     */
    public static void cacheSkssq(String taxNo, String skssq) {
        // Without a tax number there is no key, so nothing is stored or removed.
        if (StringUtils.isBlank(taxNo)) {
            return;
        }
        // Removing on a blank value makes the next getSkssq ask the tax service again instead of
        // reading an old period.
        if (StringUtils.isBlank(skssq)) {
            CacheHelper.remove(SKSSQ_CACHE + taxNo);
        } else {
            CacheHelper.put(SKSSQ_CACHE + taxNo, skssq, SKSSQ_TIMEOUT);
        }
    }

    /**
     * 当前税款所属期（yyyyMM，有多个时取第一个）：先取缓存，未缓存时向税局查询并缓存；都没有时为空串
     */
    public static String getSkssq(String taxNo) {
        // A blank tax number skips the cache but still falls through to the service lookup, with
        // getDkType returning an empty channel.
        String skssq = StringUtils.isBlank(taxNo) ? null : CacheHelper.get(SKSSQ_CACHE + taxNo);
        if (skssq == null) {
            // The value fetched from the service is returned but not cached here; this class fills
            // the cache only through cacheSkssq.
            DeductService service = DeductServiceFactory.newInstanceForDeduct(getDkType(taxNo), null);
            skssq = service == null ? null : service.syncGetTaxperiod(taxNo);
        }
        // Example: "202403;202404" gives "202403"; a value without ';' is returned whole, and null
        // ends up as an empty string.
        return StringUtils.trimToEmpty(StringUtils.substringBefore(skssq, ";"));
    }

    /**
     * 税局未给出当前税款所属期时，由用户选择所属期
     */
    public static boolean updateSkssq(String taxNo) {
        // True when neither the cache nor the service yields a period.
        return StringUtils.isEmpty(getSkssq(taxNo));
    }

    /**
     * 组织本期的销项数据（rim_current_tax_add 中录入的）：sale_tax_amount 销项税额、sale_amount 销售额、
     * surplus_tax_amount 上期留抵税额；没有数据时为空 Map
     */
    public static Map<String, BigDecimal> getCurrentTaxAmount(Long orgId, Date taxPeriod) {
        Map<String, BigDecimal> amounts = new HashMap<>(4);
        // Missing inputs return an empty modifiable map rather than null.
        if (orgId == null || taxPeriod == null) {
            return amounts;
        }
        // The month range is half-open, from the first day of taxPeriod's month up to but not
        // including the first day of the next month, so any date inside the month selects the same
        // data.
        QFilter filter = new QFilter("org", "=", orgId)
                .and("tax_period", ">=", DateUtils.getFirstDateOfMonth(taxPeriod))
                .and("tax_period", "<", DateUtils.addMonth(DateUtils.getFirstDateOfMonth(taxPeriod), 1));
        DynamicObject row = QueryServiceHelper.queryOne("rim_current_tax_add",
                "sale_tax_amount,sale_amount,surplus_tax_amount", filter.toArray());
        // Keys are added only when a row exists; a field that is null in the row is stored as a
        // null value under its key.
        if (row != null) {
            amounts.put("sale_tax_amount", row.getBigDecimal("sale_tax_amount"));
            amounts.put("sale_amount", row.getBigDecimal("sale_amount"));
            amounts.put("surplus_tax_amount", row.getBigDecimal("surplus_tax_amount"));
        }
        return amounts;
    }

    /**
     * 清除登录、选账号循环时页面缓存的待处理数据
     */
    public static void removeLoopLoginCache(IPageCache pageCache) {
        pageCache.remove("deduct_tax_no");
        pageCache.remove("chooseAccountCacheJson");
        pageCache.remove("chooseAccountTitle");
    }

    /**
     * 列表查询类型对应的勾选用途：1 抵扣、2 不抵扣、3 退税
     */
    public static String getDeductionPurposeByQueryType(String queryType) {
        // Both the undeduction list and its ready-select variant map to 2; any other value,
        // including "null" or an unknown type, defaults to 1.
        if ("undeduction".equals(queryType) || "readyselect_undeduction".equals(queryType)) {
            return "2";
        }
        return "drawback".equals(queryType) ? "3" : "1";
    }

    /**
     * 勾选、撤销勾选请求的公共参数
     */
    public static JSONObject getSelectParamJson(Object queryType, String operateType, Long invoiceType) {
        JSONObject param = new JSONObject();
        // queryType goes through String.valueOf, so null becomes the text "null" and the purpose
        // resolves to 1.
        param.put("queryType", String.valueOf(queryType));
        param.put("operateType", operateType);
        param.put("deductionPurpose", getDeductionPurposeByQueryType(String.valueOf(queryType)));
        param.put("invoiceType", invoiceType);
        return param;
    }

    /**
     * 勾选请求中的一张发票，取自 rim_invoice 的查询行
     */
    public static JSONObject createSelectJson(DynamicObject invoice, String deductionPurpose) {
        // Each camel-case key is read from the same-named underscore column; id is copied as
        // stored, and deductionPurpose comes from the caller rather than the row.
        JSONObject json = new JSONObject();
        json.put("id", invoice.get("id"));
        json.put("serialNo", invoice.getString("serial_no"));
        json.put("invoiceType", DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type")));
        json.put("invoiceCode", invoice.getString("invoice_code"));
        json.put("invoiceNo", invoice.getString("invoice_no"));
        json.put("invoiceDate", DateUtils.format(invoice.getDate("invoice_date")));
        json.put("invoiceAmount", invoice.getBigDecimal("invoice_amount"));
        json.put("totalTaxAmount", invoice.getBigDecimal("total_tax_amount"));
        json.put("effectiveTaxAmount", invoice.getBigDecimal("effective_tax_amount"));
        json.put("salerName", invoice.getString("saler_name"));
        json.put("buyerTaxNo", invoice.getString("buyer_tax_no"));
        json.put("orgId", DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("org")));
        json.put("deductionPurpose", deductionPurpose);
        json.put("notDeductibleType", invoice.getString("not_deductible_type"));
        return json;
    }
}
