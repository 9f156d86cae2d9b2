/*
 * Combines local rim_invoice queries with platform calls made through DeductService. queryInvoices
 * is the shared filter: tax number, the first day of the period, the select purposes, authenticate
 * flags 1 to 3 and the deductible invoice types. When local counts disagree with the statistics
 * table, or a LeQi purpose query is requested, saveSelectedInvoices downloads the period's
 * selected invoices and upserts them through DeductInvoiceOperateService. A shared cache entry per
 * tax number marks a LeQi query in progress. The export builds an xlsx file in memory, stores it
 * in the temporary file cache and returns its URL. Operation logs are built here as SelectLog
 * objects and persisted by SelectAccountService.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.model.SelectLog;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 抵扣统计：纳税人信息、本期已勾选发票的本地统计与导出、乐企已勾选发票更新、统计表操作日志
 */
public class DeductStatisticsService {

    private static final Log LOGGER = LogFactory.getLog(DeductStatisticsService.class);

    /** 共享缓存：乐企用途查询进行中（键后接税号） */
    private static final String LQ_PENDING = "lq_purpose_pending:";

    /** 乐企用途查询进行中标记的最长有效期（秒） */
    private static final int LQ_PENDING_TIMEOUT = 600;

    /** 统计表操作（生成、撤销、确认、退税确认）的日志类型，其余为勾选类任务 */
    private static final String[] STATISTICS_OPERATE_TYPES = {"7", "-7", "8", "10"};

    /**
     * The field list shared by every local query; callers read only the fields they need from it.
     */
    private static final String INVOICE_FIELDS = "id,invoice_type,invoice_code,invoice_no,invoice_date,saler_name,invoice_amount,"
            + "effective_tax_amount,invoice_status,select_time,authenticate_time,deduction_purpose,authenticate_flag";

    /** 导出文件的有效期 */
    private static final int TEMP_FILE_TIMEOUT = 5000;

    /**
     * 纳税人名称和税号（name、taxNo）：先取核算组织的，没有时取税务组织的；都没有时为空 Map
     */
    public static Map<String, String> getCompanyNameAndTaxNo(Long orgId, Long taxOrgId) {
        // A null orgId skips the first lookup. If both ids are null, the result is the empty map.
        Map<String, String> company = orgId == null ? new HashMap<>(2) : TenantUtils.getCompanyNameAndTaxNoByOrgId(orgId);
        if (company.isEmpty() && taxOrgId != null) {
            company = TenantUtils.getCompanyNameAndTaxNoByOrgId(taxOrgId);
        }
        return company;
    }

    /**
     * 税号的乐企用途查询（updateLqSelected）是否还在进行
     */
    public static boolean hasLqPurposePending(String taxNo) {
        // A blank tax number returns false without touching the cache.
        return StringUtils.isNotBlank(taxNo) && CacheHelper.get(LQ_PENDING + taxNo) != null;
    }

    /**
     * 乐企用途查询：取税局当期已勾选的发票，更新本地发票的勾选用途、状态和属期。进行中时 hasLqPurposePending 为 true
     */
    public static void updateLqSelected(Long orgId, String taxNo) {
        // The flag is set before the work starts. The timeout caps how long it can linger if the
        // removal in finally never runs.
        CacheHelper.put(LQ_PENDING + taxNo, "1", LQ_PENDING_TIMEOUT);
        try {
            // Both the channel and the period come from DeductionConstant's caches. If no period
            // is cached, saveSelectedInvoices returns without doing anything.
            saveSelectedInvoices(DeductionConstant.getDkType(taxNo), orgId, taxNo, DeductionConstant.getSkssq(taxNo));
        } catch (RuntimeException e) {
            LOGGER.error("乐企用途查询失败：" + taxNo, e);
        } finally {
            CacheHelper.remove(LQ_PENDING + taxNo);
        }
    }

    /**
     * 统计表可抵扣份数与本地已勾选抵扣份数不同时，从税局取本期已勾选的发票更新本地
     */
    public static void updateUnselectInvoice(String taxNo, Date taxPeriod, int deductNum, Long orgId, String userId) {
        String period = DateUtils.format(taxPeriod, "yyyyMM");
        int localNum = 0;
        // Counts only purpose-1 invoices whose type passes canDeduction, which is stricter than
        // getLocalDeductCount. For example, 10 such invoices against a deductNum of 12 triggers a
        // resync; 12 against 12 does nothing.
        for (DynamicObject invoice : queryInvoices(taxNo, period, "1")) {
            if (InputInvoiceTypeEnum.canDeduction(invoice.getLong("invoice_type"))) {
                localNum++;
            }
        }
        if (localNum != deductNum) {
            // Resyncs the period given by the argument, not the cached one.
            saveSelectedInvoices(DeductionConstant.getDkType(taxNo), orgId, taxNo, period);
        }
    }

    private static void saveSelectedInvoices(String dkType, Long orgId, String taxNo, String taxPeriod) {
        DeductService service = DeductServiceFactory.newInstanceForDeduct(dkType, orgId);
        // An unsupported channel or a blank period ends the call without a request.
        if (service == null || StringUtils.isBlank(taxPeriod)) {
            return;
        }
        // Converts yyyyMM or yyyy-MM into yyyy-MM, the form the history endpoint receives.
        JSONObject result = service.queryHistoryStatistics(taxNo, DateUtils.format(toPeriod(taxPeriod), "yyyy-MM"));
        // Only a successful reply with a data array is saved; any other reply leaves the local
        // records as they are.
        if (ResultContant.isSuccess(result) && result.getJSONArray("data") != null) {
            new DeductInvoiceOperateService().saveDownInvoice(result.getJSONArray("data").toJavaList(JSONObject.class), orgId,
                    RequestContext.get().getUserId(), taxNo);
        }
    }

    /**
     * 本地该属期（yyyyMM）已勾选抵扣的发票份数
     */
    public static int getLocalDeductCount(String taxNo, String taxPeriod) {
        // Counts every purpose-1 invoice that the shared filter returns, without the canDeduction
        // check used in updateUnselectInvoice.
        return queryInvoices(taxNo, taxPeriod, "1").size();
    }

    /**
     * 税号是否有勾选、撤销勾选的任务还在处理中
     */
    public static boolean isExistSelectingTask(String taxNo) {
        // Status 3 means still in progress. Statistics operations are excluded, so only select and
        // unselect tasks block.
        return QueryServiceHelper.exists("rim_select_log", new QFilter[]{new QFilter("tax_no", "=", taxNo),
                new QFilter("handle_status", "=", "3"), new QFilter("operate_type", "not in", STATISTICS_OPERATE_TYPES)});
    }

    /**
     * 本地该属期（yyyy-MM 或 yyyyMM）已勾选（抵扣、不抵扣）的发票，data 为发票 JSON 数组
     */
    public static JSONObject queryTaxPeriodInvoices(String taxNo, String taxPeriod) {
        JSONArray invoices = new JSONArray();
        for (DynamicObject invoice : queryInvoices(taxNo, taxPeriod, "1", "2")) {
            JSONObject json = new JSONObject();
            // The type is the local invoice type id, written as text.
            json.put("invoiceType", String.valueOf(invoice.getLong("invoice_type")));
            json.put("invoiceCode", invoice.getString("invoice_code"));
            json.put("invoiceNo", invoice.getString("invoice_no"));
            json.put("invoiceDate", DateUtils.format(invoice.getDate("invoice_date"), "yyyy-MM-dd"));
            json.put("salerName", invoice.getString("saler_name"));
            json.put("invoiceAmount", invoice.getBigDecimal("invoice_amount"));
            json.put("effectiveTaxAmount", invoice.getBigDecimal("effective_tax_amount"));
            json.put("invoiceStatus", invoice.getString("invoice_status"));
            // Both time fields are formatted to seconds, the same text form that the export writes
            // as plain cells.
            json.put("selectTime", DateUtils.format(invoice.getDate("select_time"), "yyyy-MM-dd HH:mm:ss"));
            json.put("selectAuthenticateTime", DateUtils.format(invoice.getDate("authenticate_time"), "yyyy-MM-dd HH:mm:ss"));
            json.put("deductionPurpose", invoice.getString("deduction_purpose"));
            json.put("authenticateFlag", invoice.getString("authenticate_flag"));
            invoices.add(json);
        }
        JSONObject result = ResultContant.createSuccessJSONObject();
        result.put("data", invoices);
        return result;
    }

    /**
     * 按本地已勾选（抵扣、不抵扣）的发票生成该属期（yyyy-MM 或 yyyyMM）的统计行：每类 invoiceType、
     * deductibleNum、deductibleAmount、deductibleTax 及不抵扣的 unDeductibleNum、unDeductibleAmount、unDeductibleTax
     */
    public static JSONArray createStatistics(String taxPeriod, String taxNo) {
        // Each invoice is folded into the row of its type id by getStatictMapData, which uses its
        // deduction purpose, amount and effective tax amount.
        Map<String, JSONObject> rows = StatisticService.initStatisticMap();
        for (DynamicObject invoice : queryInvoices(taxNo, taxPeriod, "1", "2")) {
            JSONObject json = new JSONObject();
            json.put("deductionPurpose", invoice.getString("deduction_purpose"));
            json.put("invoiceAmount", invoice.getBigDecimal("invoice_amount"));
            json.put("effectiveTaxAmount", invoice.getBigDecimal("effective_tax_amount"));
            StatisticService.getStatictMapData(rows, json, String.valueOf(invoice.getLong("invoice_type")));
        }
        JSONArray statistics = new JSONArray();
        // fluentPut adds the type key to each row and returns the row, so rows appear in the map's
        // iteration order.
        rows.forEach((type, row) -> statistics.add(row.fluentPut("invoiceType", type)));
        return statistics;
    }

    /** 税号在该属期、以这些用途勾选（认证标志 1、2、3）的可抵扣类型发票 */
    private static DynamicObjectCollection queryInvoices(String taxNo, String taxPeriod, String... purposes) {
        Date period = toPeriod(taxPeriod);
        // A blank tax number, or a period that is missing or cannot be parsed, returns an empty
        // collection without querying.
        if (StringUtils.isBlank(taxNo) || period == null) {
            return new DynamicObjectCollection();
        }
        // tax_period is compared for equality with the first day of the month, which matches how
        // saveDownInvoice stores it.
        QFilter filter = new QFilter("buyer_tax_no", "=", taxNo).and("tax_period", "=", period)
                .and("deduction_purpose", "in", purposes).and("authenticate_flag", "in", new String[]{"1", "2", "3"})
                .and("invoice_type", "in", InputInvoiceTypeEnum.getDeductionAllTypes());
        return QueryServiceHelper.query("rim_invoice", INVOICE_FIELDS, filter.toArray());
    }

    /** 属期（yyyyMM 或 yyyy-MM）所在月的第一天 */
    private static Date toPeriod(String taxPeriod) {
        // Removing the dashes lets a single yyyyMM pattern parse both the dashed and the plain
        // period form.
        return taxPeriod == null ? null : DateUtils.stringToDate(taxPeriod.replace("-", ""), "yyyyMM");
    }

    /**
     * 导出统计表（entries 为空时只导出发票）和 queryJson.data 中的发票到 Excel，返回 data 为下载地址
     */
    public static JSONObject exportData(DynamicObjectCollection entries, JSONObject queryJson, Long orgId, String taxNo,
            String companyName, Date updateTime, String title, String taxPeriod) {
        // Both resources are closed on every path, including the IOException branch.
        try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            String period = DateUtils.format(toPeriod(taxPeriod), "yyyy-MM");
            // A null entries skips the statistics sheet entirely. An empty collection still
            // produces the sheet with its two header rows and the column row.
            if (entries != null) {
                // The not-deducted columns appear only when the first entry has c_undeduct_num; an
                // empty collection never shows them.
                boolean unDeduct = !entries.isEmpty() && CommonUtils.dynamicObjectContainsProperty(entries.get(0), "c_undeduct_num");
                Sheet sheet = sheet(workbook, ResManager.loadKDString("统计表", "DeductStatisticsService_0", "imc-rim-common"),
                        title, companyName, taxNo, period, updateTime);
                row(sheet, ResManager.loadKDString("发票类型", "DeductStatisticsService_1", "imc-rim-common"),
                        ResManager.loadKDString("抵扣份数", "DeductStatisticsService_2", "imc-rim-common"),
                        ResManager.loadKDString("抵扣金额", "DeductStatisticsService_3", "imc-rim-common"),
                        ResManager.loadKDString("抵扣有效税额", "DeductStatisticsService_4", "imc-rim-common"),
                        unDeduct ? ResManager.loadKDString("不抵扣份数", "DeductStatisticsService_5", "imc-rim-common") : null,
                        unDeduct ? ResManager.loadKDString("不抵扣金额", "DeductStatisticsService_6", "imc-rim-common") : null,
                        unDeduct ? ResManager.loadKDString("不抵扣有效税额", "DeductStatisticsService_7", "imc-rim-common") : null);
                for (DynamicObject entry : entries) {
                    row(sheet, typeName(entry.getString("c_deduct_invoice_type")), entry.get("c_deduct_num"),
                            entry.get("c_deduct_invoice_amount"), entry.get("c_deducteffectiveamount"),
                            unDeduct ? entry.get("c_undeduct_num") : null, unDeduct ? entry.get("c_undeduct_invoice_amount") : null,
                            unDeduct ? entry.get("c_undeducteffectiveamount") : null);
                }
            }
            // The detail sheet is always created, even when there are no invoices to list.
            Sheet sheet = sheet(workbook, ResManager.loadKDString("发票明细", "DeductStatisticsService_8", "imc-rim-common"),
                    title, companyName, taxNo, period, updateTime);
            row(sheet, ResManager.loadKDString("发票类型", "DeductStatisticsService_1", "imc-rim-common"),
                    ResManager.loadKDString("发票代码", "DeductStatisticsService_9", "imc-rim-common"),
                    ResManager.loadKDString("发票号码", "DeductStatisticsService_10", "imc-rim-common"),
                    ResManager.loadKDString("开票日期", "DeductStatisticsService_11", "imc-rim-common"),
                    ResManager.loadKDString("销方名称", "DeductStatisticsService_12", "imc-rim-common"),
                    ResManager.loadKDString("金额", "DeductStatisticsService_13", "imc-rim-common"),
                    ResManager.loadKDString("有效税额", "DeductStatisticsService_14", "imc-rim-common"),
                    ResManager.loadKDString("勾选时间", "DeductStatisticsService_15", "imc-rim-common"),
                    ResManager.loadKDString("勾选用途", "DeductStatisticsService_16", "imc-rim-common"));
            JSONArray invoices = queryJson == null ? null : queryJson.getJSONArray("data");
            // A missing queryJson or data array leaves the sheet with its header rows only.
            for (int i = 0; invoices != null && i < invoices.size(); i++) {
                JSONObject inv = invoices.getJSONObject(i);
                row(sheet, typeName(inv.getString("invoiceType")), inv.get("invoiceCode"), inv.get("invoiceNo"), inv.get("invoiceDate"),
                        inv.get("salerName"), inv.get("invoiceAmount"), inv.get("effectiveTaxAmount"), inv.get("selectTime"),
                        "2".equals(inv.getString("deductionPurpose")) ? ResManager.loadKDString("不抵扣", "DeductStatisticsService_17", "imc-rim-common")
                                : ResManager.loadKDString("抵扣", "DeductStatisticsService_18", "imc-rim-common"));
            }
            workbook.write(out);
            // The workbook bytes are written to memory first, then stored in the temporary file
            // cache under the title with .xlsx; the returned URL becomes data.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(title + ".xlsx",
                    new ByteArrayInputStream(out.toByteArray()), TEMP_FILE_TIMEOUT);
            JSONObject result = ResultContant.createSuccessJSONObject();
            result.put("data", url);
            return result;
        } catch (IOException e) {
            LOGGER.error("导出统计表失败：" + taxNo, e);
            return ResultContant.createJSONObject("0001", String.format(ResManager.loadKDString("导出Excel失败：%s",
                    "DeductStatisticsService_19", "imc-rim-common"), e.getMessage()));
        }
    }

    /** 新的工作表，前两行为标题和纳税人信息 */
    private static Sheet sheet(Workbook workbook, String name, String title, String companyName, String taxNo, String period, Date updateTime) {
        Sheet sheet = workbook.createSheet(name);
        row(sheet, title);
        // Null values for company name, period or update time print as empty text, which keeps the
        // second header row readable.
        row(sheet, String.format(ResManager.loadKDString("纳税人名称：%1$s  纳税人识别号：%2$s  所属期：%3$s  更新时间：%4$s",
                "DeductStatisticsService_20", "imc-rim-common"), StringUtils.defaultString(companyName), taxNo,
                StringUtils.defaultString(period), StringUtils.defaultString(DateUtils.format(updateTime, "yyyy-MM-dd HH:mm:ss"))));
        return sheet;
    }

    /** 在表末尾加一行，跳过 null 的单元格 */
    private static void row(Sheet sheet, Object... values) {
        // The new row's index is the current row count, which works because rows are always
        // appended without gaps. For example, after the title and info rows the count is 2, so the
        // new row is index 2.
        Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
        for (int i = 0; i < values.length; i++) {
            // Numbers are written as numeric cells through BigDecimal and double; every other
            // non-null value is written as text. Null values leave their cell out, so later values
            // keep their column positions.
            if (values[i] instanceof Number) {
                row.createCell(i).setCellValue(BigDecimalUtil.transDecimal(values[i]).doubleValue());
            } else if (values[i] != null) {
                row.createCell(i).setCellValue(String.valueOf(values[i]));
            }
        }
    }

    /** 统计行或发票的类型名称，未知类型为编码本身 */
    private static String typeName(String awsType) {
        Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);
        // A code that maps to no known type is shown as the code itself.
        return type == null ? awsType : InputInvoiceTypeEnum.getInvoiceType(type).getName();
    }

    /**
     * 统计表操作日志：operateType 7 生成、-7 撤销、8 确认；handleStatus 1 成功、2 失败、3 处理中（超时）；
     * statisticsStatus 为操作前的统计表状态
     */
    public static void inserSelectLog(String taskNo, String batchNo, String taxNo, Long orgId, String operateType, String taxPeriod,
            String handleStatus, String selectType, Object invoices, String selectOperaType, Object result, String statisticsStatus,
            String specifiedAccount) {
        SelectLog log = new SelectLog();
        log.setTaskNo(taskNo);
        log.setBatchNo(batchNo);
        log.setTaxNo(taxNo);
        log.setOrgId(orgId);
        log.setOperateType(operateType);
        log.setHandleStatus(handleStatus);
        log.setSelectType(selectType);
        log.setSelectOperaType(selectOperaType);
        log.setAccount(specifiedAccount);
        // The period, the prior statistics status, the invoices and the platform result are not
        // SelectLog fields, so they go into the log's result JSON.
        log.setResultJson(new JSONObject().fluentPut("taxPeriod", taxPeriod).fluentPut("statisticsStatus", statisticsStatus)
                .fluentPut("invoices", invoices).fluentPut("result", result));
        SelectAccountService.insertSelectLog(log);
    }

    /**
     * 成功完成的统计表操作日志（如 10 退税统计表确认）
     */
    public static void inserSelectLog(String batchNo, String taxNo, Long orgId, String operateType, String taxPeriod) {
        // Fills in the fixed values: handle status 1, select type "0" and select operation type
        // "1". The task number, invoices, result, prior status and account stay null.
        inserSelectLog(null, batchNo, taxNo, orgId, operateType, taxPeriod, "1", "0", null, "1", null, null, null);
    }
}
