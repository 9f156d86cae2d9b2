/*
 * Writes deduction results into local rim_invoice records and checks whether tax numbers are
 * logged in to the tax bureau. The login check goes through NewEtaxDeductService, one tax number
 * after another, and stops at the first one that is not logged in. updateAuthenticateFlag moves a
 * month's invoices from a set of select flags to a new flag in one batch update. saveDownInvoice
 * upserts invoices downloaded from the bureau, matched by buyer tax number, invoice number and,
 * when present, invoice code. It sets tax_period to the first day of the select month, which is
 * the form that period queries elsewhere compare against.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 抵扣相关的发票处理：登录状态检查、勾选状态回写、下载的已勾选发票入库
 */
public class DeductInvoiceOperateService {

    /** 配置：数电账号由用户手工选择（1） */
    public static final String CONFIG_MANUAL_CHOOSE = "manual_choose_account";

    public static boolean isManualChooseMode() {
        // Only the exact text "1" turns the mode on; a missing or any other value means the mode
        // is off.
        return "1".equals(RimConfigUtils.getConfig(CONFIG_MANUAL_CHOOSE));
    }

    /**
     * 每个税号都已登录税局（有指定账号时看该账号，否则看默认账号；不需账号的纳税人视为已登录）才返回 true
     */
    public static boolean bathchCheckTaxLoginStatus(Set<String> taxNos, JSONObject cacheJson) {
        // Created without an org because every login call below names its tax number explicitly.
        NewEtaxDeductService service = new NewEtaxDeductService(null);
        for (String taxNo : taxNos) {
            // cacheJson is keyed by tax number. A tax number with no entry, or a null cacheJson,
            // sends a null account, which means the default account.
            JSONObject config = cacheJson == null ? null : cacheJson.getJSONObject(taxNo);
            JSONObject param = new JSONObject();
            param.put("taxNo", taxNo);
            param.put("account", config == null ? null : config.getString("specifiedAccount"));
            JSONObject result = service.login(param);
            // Returns false on the first tax number whose login fails or whose data still asks for
            // the login page, so the remaining tax numbers are never tried. An empty set returns
            // true.
            if (!ResultContant.isSuccess(result) || service.needOpenLoginPage(result.getJSONObject("data"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 税号在该属期、勾选状态为 fromFlags 之一的发票改为 newFlag，并记下认证时间；属期为空时不处理
     */
    public void updateAuthenticateFlag(String newFlag, String taxNo, Date taxPeriod, Date operateTime, String[] fromFlags) {
        if (taxPeriod == null) {
            return;
        }
        // The range runs from the first to the last day of the month that contains taxPeriod, so
        // any day of the month selects that whole period.
        QFilter filter = new QFilter("buyer_tax_no", "=", taxNo)
                .and("tax_period", ">=", DateUtils.getFirstDateOfMonth(taxPeriod))
                .and("tax_period", "<=", DateUtils.getLastDateOfMonth(taxPeriod))
                .and("authenticate_flag", "in", fromFlags);
        // Loads only the two fields that are changed, which keeps the batch update narrow.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "authenticate_flag,authenticate_time", filter.toArray());
        for (DynamicObject invoice : invoices) {
            invoice.set("authenticate_flag", newFlag);
            invoice.set("authenticate_time", operateTime);
        }
        // One batch update for all matches; an empty array when nothing matched.
        SaveServiceHelper.update(invoices);
    }

    /**
     * 税局下载的已勾选发票入库：按发票代码、号码找到的更新勾选信息，找不到的新增
     */
    public void saveDownInvoice(List<JSONObject> invoices, Long orgId, String userId, String taxNo) {
        for (JSONObject inv : invoices) {
            // The invoice code joins the match only when the download supplies one, so invoices
            // that have no code are matched by tax number and invoice number alone.
            QFilter filter = new QFilter("buyer_tax_no", "=", taxNo).and("invoice_no", "=", inv.getString("invoiceNo"));
            if (inv.getString("invoiceCode") != null) {
                filter.and("invoice_code", "=", inv.getString("invoiceCode"));
            }
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("rim_invoice", "id,effective_tax_amount,deduction_purpose,authenticate_flag,select_time,tax_period", filter.toArray());
            // Header fields are filled only for new records; an existing record keeps its own
            // type, dates, amounts and seller, and only the deduction fields below change.
            if (invoice == null) {
                invoice = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
                invoice.set("buyer_tax_no", taxNo);
                invoice.set("org", BusinessDataServiceHelper.loadSingle(orgId, "bos_org"));
                invoice.set("tax_org", BusinessDataServiceHelper.loadSingle(TenantUtils.getTaxOrgId(orgId), "bos_org"));
                // The type reference is a new object that carries only the id mapped from the
                // bureau's type code; no bd_invoice_type record is loaded.
                DynamicObject invoiceType = BusinessDataServiceHelper.newDynamicObject("bd_invoice_type");
                invoiceType.set("id", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(inv.getString("invoiceType")));
                invoice.set("invoice_type", invoiceType);
                invoice.set("invoice_code", inv.getString("invoiceCode"));
                invoice.set("invoice_no", inv.getString("invoiceNo"));
                invoice.set("invoice_date", DateUtils.stringToDate(inv.getString("invoiceDate")));
                invoice.set("invoice_amount", inv.getBigDecimal("invoiceAmount"));
                invoice.set("saler_name", inv.getString("salerName"));
            }
            Date selectTime = DateUtils.stringToDate(inv.getString("selectTime"));
            invoice.set("effective_tax_amount", inv.getBigDecimal("effectiveTaxAmount"));
            invoice.set("deduction_purpose", inv.getString("deductionPurpose"));
            invoice.set("authenticate_flag", inv.getString("authenticateFlag"));
            invoice.set("select_time", selectTime);
            // The tax period is derived from the select time, normalized to the first day of that
            // month. queryInvoices in DeductStatisticsService matches exactly this value.
            invoice.set("tax_period", DateUtils.getFirstDateOfMonth(selectTime));
            // Saves each invoice in its own call, so records saved before a failure stay saved.
            SaveServiceHelper.save(new DynamicObject[]{invoice});
        }
    }
}
