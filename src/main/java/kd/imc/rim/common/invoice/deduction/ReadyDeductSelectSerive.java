/*
 * Pre-selection keeps invoice changes local to the invoice pool until confirmation and takes them
 * from three sources: the page's own selection, an Excel template and scanned files. Every path
 * goes through preSelect, which validates one invoice and saves it as pre-selected, or cancel,
 * which reverts it. The page and transport paths also record a select log per batch. queryInvoice
 * supplies the candidate list grouped by deduct entity. The scanner path runs on a background
 * thread and appends per-invoice results to a cache entry read by page id.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.DeductEntityEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.model.SelectLog;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 预勾选：只改本地发票池（rim_invoice），勾选确认时才提交税局。勾选状态 0 未勾选 → 4 预勾选，
 * 旅客运输抵扣 0 → 2 预勾选；撤销时改回 0。另有 Excel 清单和扫描仪的预勾选
 */
public class ReadyDeductSelectSerive {

    private static final String INVOICE = "rim_invoice";

    /**
     * Fields loaded for single-invoice validation and update; preSelect reads the type, flag,
     * status, dates and amounts from these.
     */
    private static final String FIELDS = "serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_status,"
            + "total_tax_amount,effective_tax_amount,authenticate_flag,deduction_purpose,not_deductible_type,tax_period,org,tax_org";

    private static final String READY = "4";

    /** 预勾选模板第一行的表头，导入时须一致 */
    public static final String[] TEMPLATE_HEADER = {"发票代码", "发票号码", "勾选用途", "不抵扣原因", "有效抵扣税额"};

    /** 扫描仪预勾选的结果（按页面缓存的 JSON 数组），扫描仪预勾选结果列表按 lastPageId 读取 */
    public static final String SCANNER_RESULT = "rim_scanner_ready_select_";

    /**
     * 可预勾选的发票，按发票类型（awsType，预勾选页面分录的顺序）分组；每行的键为发票池的字段（查询的别名），
     * 勾选用途为空时为空串。范围：组织（没有时税务组织）、购方税号、开票日期不晚于 endDate、录入日期和记账日期，
     * 以及未勾选或已预勾选（旅客运输抵扣为 0 或 2）的发票
     */
    public Map<String, List<Map<String, Object>>> queryInvoice(Date endDate, Date createStart, Date createEnd,
            Date accountDateStart, Date accountDateEnd, Long orgId, String taxNo, Long taxOrgId, String selectFields) {
        // The createtime bounds are day-based: the start is truncated to midnight, and the end
        // moves to the next midnight with a strict less-than. So an end on the 10th still accepts
        // a time of 23:59 that day.
        QFilter filter = orgFilter(orgId, taxOrgId).and("invoice_date", "<=", endDate);
        if (StringUtils.isNotEmpty(taxNo)) {
            filter.and("buyer_tax_no", "=", taxNo);
        }
        if (createStart != null) {
            filter.and("createtime", ">=", DateUtils.trunc(createStart));
        }
        if (createEnd != null) {
            filter.and("createtime", "<", DateUtils.addDay(DateUtils.trunc(createEnd), 1));
        }
        // Accounting dates are applied only when both ends are given; a single bound is ignored.
        if (accountDateStart != null && accountDateEnd != null) {
            filter.and("account_date", ">=", accountDateStart).and("account_date", "<=", accountDateEnd);
        }
        Map<String, List<Map<String, Object>>> groups = new HashMap<>();
        // selectFields must include invoice_type, authenticate_flag, transport_deduction and
        // deduction_purpose, which the loop reads. Each row is copied property by property, so
        // every selected alias becomes a map key.
        for (DynamicObject row : QueryServiceHelper.query(INVOICE, selectFields, filter.toArray(), "invoice_date")) {
            Long type = row.getLong("invoice_type");
            String awsType = InputInvoiceTypeEnum.getInvoiceType(type).getAwsType();
            // Types without a matching deduct entity, and rows failing isCandidate, are dropped.
            if (DeductEntityEnum.getDeductEntityEnum(awsType) == null || !isCandidate(row, type)) {
                continue;
            }
            Map<String, Object> map = new HashMap<>();
            for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                map.put(p.getName(), row.get(p.getName()));
            }
            map.put("deduction_purpose", StringUtils.defaultString(row.getString("deduction_purpose")));
            groups.computeIfAbsent(awsType, k -> new ArrayList<>()).add(map);
        }
        Map<String, List<Map<String, Object>>> result = new LinkedHashMap<>();
        // Rebuilds the map in DeductEntityEnum declaration order so the groups follow the page's
        // entries; the HashMap above keeps no order.
        for (DeductEntityEnum entity : DeductEntityEnum.values()) {
            String awsType = DeductEntityEnum.getCodeByName(entity.getName());
            if (groups.containsKey(awsType)) {
                result.put(awsType, groups.get(awsType));
            }
        }
        return result;
    }

    /**
     * A row qualifies through either path: a pre-selectable type that is unselected (empty or 0)
     * or already pre-selected (4), or a transport-deductible type whose transport status is 0 or
     * 2. Java binds && tighter than ||, so the two paths stay separate.
     */
    private static boolean isCandidate(DynamicObject row, Long type) {
        String flag = row.getString("authenticate_flag");
        String transport = row.getString("transport_deduction");
        return InputInvoiceTypeEnum.canDeductionPre(type) && (StringUtils.isEmpty(flag) || "0".equals(flag) || READY.equals(flag))
                || InputInvoiceTypeEnum.canTransportDeduction(type) && ("0".equals(transport) || "2".equals(transport));
    }

    /**
     * Falls back to the tax organization whenever orgId is null, even if taxOrgId is null too.
     */
    private static QFilter orgFilter(Long orgId, Long taxOrgId) {
        return orgId != null ? new QFilter("org", "=", orgId) : new QFilter("tax_org", "=", taxOrgId);
    }

    /**
     * authenticateFlag 为 4 时预勾选 invoices（serial_no、deduction_purpose、not_deductible_type、effective_tax_amount），
     * 只改未勾选且校验通过的；为 0 时撤销已预勾选的。返回改了的张数
     */
    public int readyDeductSelect(JSONArray invoices, String authenticateFlag, Date taxPeriod, String batchNo) {
        // Each entry loads its invoice by serial number on its own and is saved inside preSelect
        // or cancel, so earlier invoices stay changed if a later one throws. Unknown serial
        // numbers and invoices failing validation are skipped without a message.
        List<String> done = new ArrayList<>();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject json = invoices.getJSONObject(i);
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle(INVOICE, FIELDS,
                    new QFilter("serial_no", "=", json.getString("serial_no")).toArray());
            boolean changed = invoice != null && (READY.equals(authenticateFlag)
                    ? preSelect(invoice, json.getString("deduction_purpose"), json.getString("not_deductible_type"),
                            json.getBigDecimal("effective_tax_amount"), taxPeriod) == null
                    : cancel(invoice));
            if (changed) {
                done.add(json.getString("serial_no"));
            }
        }
        log(batchNo, authenticateFlag, done);
        return done.size();
    }

    /**
     * 旅客运输抵扣：flag 为 2 时把 0 改为 2（预勾选，计入该属期），为 0 时把 2 改回 0。返回改了的张数
     */
    public int readyDeductTransport(List<String> serialNos, String flag, Date taxPeriod, String batchNo) {
        if (serialNos.isEmpty()) {
            return 0;
        }
        // The query picks the opposite current state: flag 2 loads status 0 rows, and any other
        // flag loads status 2 rows. Rows already in the target state are therefore neither
        // rewritten nor counted.
        DynamicObject[] invoices = BusinessDataServiceHelper.load(INVOICE, "serial_no,transport_deduction,tax_period",
                new QFilter("serial_no", "in", serialNos).and("transport_deduction", "=", "2".equals(flag) ? "0" : "2").toArray());
        List<String> done = new ArrayList<>();
        for (DynamicObject invoice : invoices) {
            invoice.set("transport_deduction", flag);
            // Only pre-selection moves the tax period; undoing leaves the earlier period on the
            // invoice.
            if ("2".equals(flag)) {
                invoice.set("tax_period", DateUtils.getFirstDateOfMonth(taxPeriod));
            }
            done.add(invoice.getString("serial_no"));
        }
        SaveServiceHelper.update(invoices);
        // The prefix keeps transport entries apart from invoice pre-selection entries, whose
        // operate type is 4 or 0, in the same log.
        log(batchNo, "transport_" + flag, done);
        return done.size();
    }

    /**
     * 预勾选一张发票，不能预勾选时返回原因（不改发票）
     */
    private static String preSelect(DynamicObject invoice, String purpose, String notDeductibleType, BigDecimal effectiveTax,
            Date taxPeriod) {
        Long type = invoice.getLong("invoice_type");
        String flag = invoice.getString("authenticate_flag");
        String status = invoice.getString("invoice_status");
        String error = null;
        // Checks run in order and the first failure wins: type, unselected state, purpose,
        // non-deduct reason, invoice status for VAT types, then invoice date against the tax
        // period month. Purpose 3 is accepted only for types allowing drawback; on any other type
        // it fails with the purpose message.
        if (!InputInvoiceTypeEnum.canDeductionPre(type)) {
            error = ResManager.loadKDString("发票类型不支持预勾选", "ReadyDeductSelectSerive_0", "imc-rim-common");
        } else if (StringUtils.isNotEmpty(flag) && !"0".equals(flag)) {
            error = ResManager.loadKDString("发票不是未勾选状态", "ReadyDeductSelectSerive_1", "imc-rim-common");
        } else if (!"1".equals(purpose) && !"2".equals(purpose)
                && !("3".equals(purpose) && InputInvoiceTypeEnum.canVatDrawbackDeduction(type))) {
            error = ResManager.loadKDString("发票不支持该勾选用途", "ReadyDeductSelectSerive_2", "imc-rim-common");
        } else if ("2".equals(purpose) && StringUtils.isBlank(notDeductibleType)) {
            error = ResManager.loadKDString("不抵扣须填写不抵扣原因", "ReadyDeductSelectSerive_3", "imc-rim-common");
        } else if (InputInvoiceTypeEnum.isVatType(type) && !"0".equals(status) && !"7".equals(status)) {
            error = ResManager.loadKDString("发票状态不为正常或部分红冲", "ReadyDeductSelectSerive_4", "imc-rim-common");
        } else if (!DateUtils.isDateBeforeEndOfMonth(invoice.getDate("invoice_date"), taxPeriod)) {
            error = ResManager.loadKDString("开票日期大于税款所属期", "ReadyDeductSelectSerive_5", "imc-rim-common");
        }
        if (error != null) {
            return error;
        }
        // When no usable amount is passed, the invoice's own effective tax is kept if non-zero,
        // otherwise the face tax is used; for example, null passed with effective 0.00 and face
        // 13.00 gives 13.00.
        if (effectiveTax == null || effectiveTax.signum() == 0) {
            effectiveTax = invoice.getBigDecimal("effective_tax_amount").signum() != 0 ? invoice.getBigDecimal("effective_tax_amount")
                    : invoice.getBigDecimal("total_tax_amount");
        }
        invoice.set("authenticate_flag", READY);
        invoice.set("deduction_purpose", purpose);
        // A non-deduct reason is kept only with purpose 2 and cleared otherwise.
        invoice.set("not_deductible_type", "2".equals(purpose) ? notDeductibleType : "");
        invoice.set("effective_tax_amount", effectiveTax);
        invoice.set("tax_period", DateUtils.getFirstDateOfMonth(taxPeriod));
        SaveServiceHelper.update(new DynamicObject[] {invoice});
        return null;
    }

    /**
     * 撤销一张预勾选的发票，不是预勾选时返回 false
     */
    private static boolean cancel(DynamicObject invoice) {
        // Only a pre-selected invoice can be reverted; the purpose, amount and period written by
        // preSelect stay as they were.
        if (!READY.equals(invoice.getString("authenticate_flag"))) {
            return false;
        }
        invoice.set("authenticate_flag", "0");
        SaveServiceHelper.update(new DynamicObject[] {invoice});
        return true;
    }

    private static void log(String batchNo, String operateType, List<String> serialNos) {
        // An empty batch writes no log entry.
        if (serialNos.isEmpty()) {
            return;
        }
        SelectLog log = new SelectLog();
        log.setBatchNo(batchNo);
        log.setSelectType("ready");
        log.setOperateType(operateType);
        log.setHandleStatus("1");
        log.setResultJson(new JSONObject().fluentPut("serialNos", serialNos));
        SelectAccountService.insertSelectLog(log);
    }

    /**
     * 按预勾选模板导入：逐行找到发票（组织内按代码、号码）并预勾选到 taxPeriod，结果写在每行末尾，结果文件存为临时文件。
     * 返回 status（成功、失败张数）、downloadPath（结果文件）、serialNos（预勾选了的流水号，JSON 数组）；
     * 不是预勾选模板（或不是 Excel）时返回空对象
     */
    public JSONObject recognitionExcel(String url, String fileName, Long orgId, Long taxOrgId, Date taxPeriod) {
        JSONObject result = new JSONObject();
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(FileUtils.getAttachmentByte(url)))) {
            Sheet sheet = workbook.getSheetAt(0);
            DataFormatter formatter = new DataFormatter();
            Row header = sheet.getRow(0);
            for (int i = 0; i < TEMPLATE_HEADER.length; i++) {
                // Each of the five header cells must match after trimming. A mismatch or a missing
                // first row returns the still-empty result, which marks the file as not a
                // template.
                if (header == null || !TEMPLATE_HEADER[i].equals(formatter.formatCellValue(header.getCell(i)).trim())) {
                    return result;
                }
            }
            // The result column sits right after the template columns, at index 5.
            header.createCell(TEMPLATE_HEADER.length).setCellValue(ResManager.loadKDString("处理结果", "ReadyDeductSelectSerive_6", "imc-rim-common"));
            JSONArray serialNos = new JSONArray();
            int fail = 0;
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                String[] v = new String[TEMPLATE_HEADER.length];
                for (int i = 0; i < v.length; i++) {
                    v[i] = row == null ? "" : formatter.formatCellValue(row.getCell(i)).trim();
                }
                // Rows without an invoice number are skipped with no result cell, including
                // physically missing rows whose values all become empty. So row is never null
                // further down.
                if (StringUtils.isBlank(v[1])) {
                    continue;
                }
                // The invoice code is optional: a blank code matches on number alone within the
                // organization.
                QFilter filter = orgFilter(orgId, taxOrgId).and("invoice_no", "=", v[1]);
                if (StringUtils.isNotBlank(v[0])) {
                    filter.and("invoice_code", "=", v[0]);
                }
                DynamicObject invoice = BusinessDataServiceHelper.loadSingle(INVOICE, FIELDS, filter.toArray());
                String error = invoice == null ? ResManager.loadKDString("发票不存在", "ReadyDeductSelectSerive_7", "imc-rim-common")
                        : preSelect(invoice, v[2], v[3], StringUtils.isBlank(v[4]) ? null : BigDecimalUtil.transDecimal(v[4]), taxPeriod);
                if (error == null) {
                    serialNos.add(invoice.getString("serial_no"));
                } else {
                    fail++;
                }
                row.createCell(TEMPLATE_HEADER.length).setCellValue(error == null
                        ? ResManager.loadKDString("预勾选成功", "ReadyDeductSelectSerive_8", "imc-rim-common") : error);
            }
            // The annotated workbook is written to memory and stored as a temporary download,
            // named with the localized prefix and the uploaded file name.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            workbook.write(out);
            result.put("status", String.format(ResManager.loadKDString("成功%1$s张，失败%2$s张", "ReadyDeductSelectSerive_9",
                    "imc-rim-common"), serialNos.size(), fail));
            result.put("downloadPath", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(
                    ResManager.loadKDString("预勾选结果", "ReadyDeductSelectSerive_10", "imc-rim-common") + "_" + fileName,
                    new ByteArrayInputStream(out.toByteArray()), CommonUtils.getTempFileMaxTimeout()));
            result.put("serialNos", serialNos.toJSONString());
        } catch (IOException | IllegalArgumentException e) {
            // 不是 Excel 文件，按非模板处理
            result.clear();
        }
        return result;
    }

    /**
     * 扫描仪预勾选一个扫描的文件（后台执行）：经发票云识别、查验并采集到发票池（记到该组织），再按 config
     * （operateType 1 预勾选、其他撤销；deductionPurpose、notDeductibleType）处理到 taxPeriod。
     * 每张发票的结果 {fileName, invoiceCode, invoiceNo, serialNo, status 1 成功 0 失败, description} 追加到页面的结果缓存
     */
    public void recognitionReadySelect(RequestContext ctx, String url, String name, String pageId, Long orgId, Long taxOrgId,
            Date taxPeriod, JSONObject config) {
        // The status is set to waiting before submission so the page sees the file at once; the
        // task later sets success or fail.
        RecognitionCheckTask.setStatus(pageId, url, "waiting", null);
        ThreadPools.executeOnce("RecognitionCheckPool", () -> {
            // Installs the caller's request context on the worker thread so the service calls made
            // inside run under that context.
            RequestContext.set(ctx);
            String cause = null;
            try {
                JSONObject businessParam = new JSONObject();
                businessParam.put("collect_type", CollectTypeEnum.PC_SCANNER.getCode());
                // Each recognized page yields an array, and every invoice in it produces its own
                // result entry, so one file can add several.
                for (JSONArray page : RecognitionCheckTask.recognize(url, name, businessParam, null)) {
                    for (int i = 0; i < page.size(); i++) {
                        addScannerResult(pageId, scannerSelect(page.getJSONObject(i), name, orgId, taxOrgId, taxPeriod, config));
                    }
                }
            } catch (RuntimeException e) {
                // A failure stops the remaining invoices of the file. Entries already appended
                // stay, and one failure entry carrying only the file name is added.
                cause = e.getMessage();
                addScannerResult(pageId, new JSONObject().fluentPut("fileName", name).fluentPut("status", "0").fluentPut("description", cause));
            }
            RecognitionCheckTask.setStatus(pageId, url, cause == null ? "success" : "fail", cause);
        });
    }

    /**
     * The starting error is the recognition description, or the check description when that is
     * blank. When the invoice is found in the pool, that error is replaced by the outcome of the
     * select or undo step.
     */
    private static JSONObject scannerSelect(JSONObject recognized, String name, Long orgId, Long taxOrgId, Date taxPeriod,
            JSONObject config) {
        JSONObject result = new JSONObject();
        result.put("fileName", name);
        result.put("invoiceCode", recognized.getString("invoiceCode"));
        result.put("invoiceNo", recognized.getString("invoiceNo"));
        String serialNo = recognized.getString("serialNo");
        String error = StringUtils.defaultIfBlank(recognized.getString("description"), recognized.getString("checkDescription"));
        DynamicObject invoice = serialNo == null ? null
                : BusinessDataServiceHelper.loadSingle(INVOICE, FIELDS, new QFilter("serial_no", "=", serialNo).toArray());
        if (invoice != null) {
            // A collected invoice is reassigned to the page's organizations and saved before
            // validation, even when the following select or undo fails.
            if (orgId != null) {
                invoice.set("org", BusinessDataServiceHelper.loadSingle(orgId, "bos_org"));
            }
            if (taxOrgId != null) {
                invoice.set("tax_org", BusinessDataServiceHelper.loadSingle(taxOrgId, "bos_org"));
            }
            SaveServiceHelper.update(new DynamicObject[] {invoice});
            if ("1".equals(config.getString("operateType"))) {
                error = preSelect(invoice, config.getString("deductionPurpose"), config.getString("notDeductibleType"), null, taxPeriod);
            } else {
                error = cancel(invoice) ? null : ResManager.loadKDString("发票不是预勾选状态", "ReadyDeductSelectSerive_11", "imc-rim-common");
            }
        } else if (error == null) {
            error = ResManager.loadKDString("发票未采集", "ReadyDeductSelectSerive_12", "imc-rim-common");
        }
        result.put("serialNo", serialNo);
        result.put("status", error == null ? "1" : "0");
        result.put("description", error);
        return result;
    }

    /**
     * The cached array is read, extended and written back. static synchronized keeps concurrent
     * tasks in this process from interleaving those steps and losing entries.
     */
    private static synchronized void addScannerResult(String pageId, JSONObject result) {
        JSONArray results = JSONArray.parseArray(StringUtils.defaultIfBlank(CacheHelper.get(SCANNER_RESULT + pageId), "[]"));
        results.add(result);
        CacheHelper.put(SCANNER_RESULT + pageId, results.toJSONString(), CommonUtils.getTempFileMaxTimeout());
    }
}
