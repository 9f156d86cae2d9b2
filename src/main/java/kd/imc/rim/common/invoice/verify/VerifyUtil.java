/*
 * The two entry points load rim invoice rows by id or by serial number and pass them to verify.
 * verify resolves the company tax numbers and names once for the whole batch and grades each row
 * by the first rule it fails. updateDataStatus writes a chosen level back to the invoice pool, to
 * the type's detail entity and optionally to the user's collect relation.
 * queryInvoiceDynamicObjectBySerialNo pairs a pool row with its detail row. Every load selects all
 * fields.
 */
package kd.imc.rim.common.invoice.verify;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 发票合规性校验。合规等级 errorLevel：0 严格管控（发票状态异常：作废、红冲、失控…）、1 红色（购买方税号与公司不符）、
 * 2 黄色（购买方名称与公司不符）、3 通过。公司取自参数 buyer_tax_no、buyer_name（列表），没有时取参数 orgId
 * （默认当前组织）所属公司。规则：status、buyer_tax_no、buyer_name
 */
public class VerifyUtil {

    private static final String INVOICE = InvoiceCollectService.INVOICE;

    /**
     * 按发票主键校验（跳过 skipRules 中的规则，null 为全部校验）。每张发票一项：serialNo、mainId、invoiceType（发票云类型编码）、
     * errorLevel、validateMessage，withInvoice 时还带发票报文的各字段
     */
    public static JSONArray verifyByMainIds(Map<String, Object> customParam, List<Long> mainIds, List<String> skipRules,
            boolean withInvoice) {
        // Null ids are dropped, and an empty remainder returns an empty array without querying.
        List<Long> ids = mainIds.stream().filter(Objects::nonNull).collect(Collectors.toList());
        return ids.isEmpty() ? new JSONArray() : verify(customParam, load(INVOICE, new QFilter("id", "in", ids)), skipRules, withInvoice);
    }

    /**
     * 按序列号校验，结果同 verifyByMainIds
     */
    public static JSONArray verifyBySerialNos(Map<String, Object> customParam, List<String> serialNos, boolean withInvoice) {
        // Blank serial numbers are dropped. Rules are never skipped here, since a null skipRules
        // enables every rule.
        List<String> serials = serialNos.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());
        return serials.isEmpty() ? new JSONArray()
                : verify(customParam, load(INVOICE, new QFilter("serial_no", "in", serials)), null, withInvoice);
    }

    private static JSONArray verify(Map<String, Object> customParam, DynamicObject[] invoices, List<String> skipRules,
            boolean withInvoice) {
        // Tax numbers or names given explicitly in the parameters take priority. The company is
        // resolved from the org only when both lists are empty.
        List<String> taxNos = values(customParam.get("buyer_tax_no"));
        List<String> names = values(customParam.get("buyer_name"));
        if (taxNos.isEmpty() && names.isEmpty()) {
            long orgId = BigDecimalUtil.transDecimal(customParam.get("orgId")).longValue();
            // An orgId that is not positive falls back to the current request's org.
            Map<String, String> company = TenantUtils.getCompanyNameAndTaxNoByOrgId(orgId > 0 ? orgId : RequestContext.get().getOrgId());
            // values drops a blank tax number or name, so a company without one leaves that list
            // empty and its rule passes every invoice.
            taxNos = values(Collections.singletonList(company.get("taxNo")));
            names = values(Collections.singletonList(company.get("name")));
        }
        JSONArray results = new JSONArray();
        for (DynamicObject invoice : invoices) {
            JSONObject result = withInvoice ? toJson(invoice) : new JSONObject();
            result.put("serialNo", invoice.getString("serial_no"));
            result.put("mainId", invoice.getLong("id"));
            result.put("invoiceType", InputInvoiceTypeEnum.getInvoiceType(invoice.getLong("invoice_type")).getAwsType());
            String status = invoice.getString("invoice_status");
            String buyerTaxNo = invoice.getString("buyer_tax_no");
            String buyerName = invoice.getString("buyer_name");
            // The rules run in the order status, tax number, name, and stop at the first failure,
            // so the most severe level wins. For example, a voided invoice with a wrong tax number
            // gets 0, not 1.
            String level = "3";
            String message = "";
            // A status of 0 or a blank status counts as normal; any other value fails the rule.
            if (rule(skipRules, "status") && StringUtils.isNotBlank(status) && !"0".equals(status)) {
                level = "0";
                message = ResManager.loadKDString("发票状态异常（作废、红冲或失控）", "VerifyUtil_0", "imc-rim-common");
            } else if (rule(skipRules, "buyer_tax_no") && !taxNos.isEmpty() && StringUtils.isNotBlank(buyerTaxNo)
                    && !taxNos.contains(buyerTaxNo)) {
                level = "1";
                message = ResManager.loadKDString("购买方税号与公司税号不一致", "VerifyUtil_1", "imc-rim-common");
            } else if (rule(skipRules, "buyer_name") && !names.isEmpty() && StringUtils.isNotBlank(buyerName)
                    && !names.contains(buyerName)) {
                level = "2";
                message = ResManager.loadKDString("购买方名称与公司名称不一致", "VerifyUtil_2", "imc-rim-common");
            }
            result.put("errorLevel", level);
            result.put("validateMessage", message);
            results.add(result);
        }
        return results;
    }

    private static boolean rule(List<String> skipRules, String rule) {
        // A null skipRules runs every rule.
        return skipRules == null || !skipRules.contains(rule);
    }

    /**
     * Accepts any object. Anything other than a List gives an empty list, and null or blank
     * elements are skipped, so a single string parameter yields no values.
     */
    private static List<String> values(Object list) {
        List<String> values = new ArrayList<>();
        if (list instanceof List) {
            for (Object value : (List<?>) list) {
                if (value != null && StringUtils.isNotBlank(value.toString())) {
                    values.add(value.toString());
                }
            }
        }
        return values;
    }

    /**
     * 发票池的一行转为发票报文（日期为 yyyy-MM-dd）
     */
    private static JSONObject toJson(DynamicObject invoice) {
        // An ordered JSON object, so the fields appear in the order of
        // InvoiceCollectService.FIELDS.
        JSONObject json = new JSONObject(true);
        for (String[] field : InvoiceCollectService.FIELDS) {
            // Each FIELDS entry pairs a JSON name at index 0 with a pool field at index 1.
            Object value = invoice.get(field[1]);
            // BigDecimal goes through toPlainString, so a value such as 1E+2 is written as 100.
            json.put(field[0], value instanceof Date ? DateUtils.format((Date) value)
                    : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value);
        }
        return json;
    }

    /**
     * 写入校验结果：发票池（及该类型的明细表）的合规等级，updateStorage 时还有是否入库（严格管控且配置 verify_save 为 0 时不入库）；
     * needUserRelation 时也写入当前用户的采集关系
     */
    public static void updateDataStatus(String errorLevel, String serialNo, Long invoiceType, boolean updateStorage,
            boolean needUserRelation) {
        // A blank serial number writes nothing.
        if (StringUtils.isBlank(serialNo)) {
            return;
        }
        QFilter filter = new QFilter("serial_no", "=", serialNo);
        // Storage is withheld only for level 0 when verify_save is 0. Any other level or setting
        // stores; for example, level 0 with setting 1 gives 1.
        String storage = "0".equals(errorLevel) && "0".equals(RimConfigUtils.getConfig("verify_save")) ? "0" : "1";
        // The set keeps insertion order, so the pool is written first, and a detail entity equal
        // to the pool is not written twice.
        Set<String> entities = new LinkedHashSet<>();
        entities.add(INVOICE);
        if (InputInvoiceTypeEnum.getEntity(invoiceType) != null) {
            entities.add(InputInvoiceTypeEnum.getEntity(invoiceType));
        }
        for (String entity : entities) {
            DynamicObject[] rows = load(entity, filter);
            for (DynamicObject row : rows) {
                row.set("error_level", errorLevel);
                if (updateStorage) {
                    row.set("is_storage", storage);
                }
            }
            // The rows of each entity are saved in one call.
            SaveServiceHelper.save(rows);
        }
        if (needUserRelation) {
            // Only the relation rows of the current user for this serial number are updated.
            DynamicObject[] relations = load(InvoiceCollectService.RELATION, filter.and(new QFilter("user", "=", RequestContext.get().getUserId())));
            for (DynamicObject relation : relations) {
                relation.set("error_level", errorLevel);
            }
            SaveServiceHelper.save(relations);
        }
    }

    /**
     * 按序列号取发票：main 为发票池的行，detail 为该类型明细表的行（明细在发票池上或没有明细时同 main）；找不到时为空
     */
    public static Map<String, DynamicObject> queryInvoiceDynamicObjectBySerialNo(String serialNo) {
        Map<String, DynamicObject> result = new HashMap<>(2);
        QFilter filter = new QFilter("serial_no", "=", serialNo);
        DynamicObject[] main = load(INVOICE, filter);
        if (main.length > 0) {
            String entity = InputInvoiceTypeEnum.getEntity(main[0].getLong("invoice_type"));
            // For types whose entity is the pool itself, or that have no detail entity, the pool
            // rows are reused instead of being queried again.
            DynamicObject[] detail = entity == null || INVOICE.equals(entity) ? main : load(entity, filter);
            result.put("main", main[0]);
            // A detail entity with no row for the serial number falls back to the pool row, so
            // detail is never null whenever main is present.
            result.put("detail", detail.length > 0 ? detail[0] : main[0]);
        }
        return result;
    }

    private static DynamicObject[] load(String entity, QFilter filter) {
        return BusinessDataServiceHelper.load(entity, "*", filter.toArray());
    }
}
