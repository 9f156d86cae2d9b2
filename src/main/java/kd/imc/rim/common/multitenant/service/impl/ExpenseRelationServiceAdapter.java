/*
 * Gathers everything to display for a bill: invoices, file-bag covers and attachments.
 * queryExpenseMessage collects serial numbers and attachment ids from the bill's relation rows and
 * from the caller's lists. queryInvoices then adds file addresses, currency and blacklist results
 * to the compliance-check results, and queryAttachments adds attachments linked to those invoices.
 * Every item then gets a viewIndex from a counter kept in the page cache, numbered in the order
 * covers, invoices, attachments. Amount totals and counts are summed from the invoice list.
 */
package kd.imc.rim.common.multitenant.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

/**
 * 查看单据的发票、封面和附件（单据与发票的关联 rim_expense_relation，附件的关联 rim_attach_relation）
 */
public class ExpenseRelationServiceAdapter {

    /**
     * This relation table is read twice: once for attachments tied to the bill id, and once for
     * attachments linked to invoice serial numbers with relation_type 3.
     */
    private static final String ATTACH_RELATION = "rim_attach_relation";

    /** 页面缓存：页面内已分配的最大序号 viewIndex */
    private static final String VIEW_INDEX_SEQ = "viewIndexSeq";

    /** 发票文件 original_type（1 pdf、2 图片、4 ofd、9 xml）对应的原文件字段 */
    private static final Map<String, String> ORIGINAL_URL = Map.of("1", "pdf_url", "2", "image_url", "4", "ofd_url", "9", "xml_url");

    /** 附件扩展名对应的文件类型编码，图片为 2，未列出的为 3（其他） */
    private static final Map<String, String> FILE_TYPES = Map.of("pdf", "1", "ofd", "4", "doc", "5", "docx", "5",
            "xls", "6", "xlsx", "6", "ppt", "7", "pptx", "7", "txt", "8", "xml", "9");

    /**
     * 单据编号，没有时为空串
     */
    public String queryExpenseNumByExpenseId(String expenseId) {
        // Several relation rows may share the bill id; the first one with a non-blank number wins
        // and rows with blank numbers are skipped.
        for (DynamicObject relation : new ExpenseRelationService().findByFilter("expense_num", new QFilter("expense_id", "=", expenseId))) {
            if (StringUtils.isNotBlank(relation.getString("expense_num"))) {
                return relation.getString("expense_num");
            }
        }
        return "";
    }

    /**
     * 查看的全部单据：单据 expenseId（按来源 resource（逗号分隔的多个）和单据实体 entityId 过滤）关联的发票、附件和文件袋封面，
     * 加上指定的发票流水号 serialList、附件id attachList，以及与这些发票关联的附件（relation_type 3）。
     * 发票带合规性校验结果（viewCustomParam 为校验参数）和销方黑名单结果。每项的序号 viewIndex 在页面 pageId 内唯一，
     * 同一页面查看多个单据时也不重复。返回 {errcode, description, totalTaxAmount, totalAmount, invoiceCount,
     * attachmentCount, coverCount, data: {cover, electronicInvoice, paperInvoice, overSeaInvoice, allInvoice, attachment}}
     */
    public JSONObject queryExpenseMessage(String expenseId, String resource, String entityId, List<Object> serialList,
            JSONObject viewCustomParam, String pageId, List<Object> attachList) {
        // Linked sets drop duplicates between relation rows and caller lists while keeping
        // first-seen order, which fixes the display order and the viewIndex numbering.
        Set<String> serialNos = new LinkedHashSet<>();
        Set<Long> attachIds = new LinkedHashSet<>();
        JSONArray covers = new JSONArray();
        // With a blank bill id no relation is read, and only the caller's serial and attachment
        // lists are shown.
        if (StringUtils.isNotBlank(expenseId)) {
            QFilter filter = new QFilter("expense_id", "=", expenseId);
            if (StringUtils.isNotBlank(resource)) {
                // A resource such as "a, b" becomes the two values a and b.
                filter.and(new QFilter("resource", "in", CommonUtils.getMultiValues(resource)));
            }
            if (StringUtils.isNotBlank(entityId)) {
                filter.and(new QFilter("entityid", "=", entityId));
            }
            Set<String> fileBagNos = new LinkedHashSet<>();
            for (DynamicObject relation : new ExpenseRelationService().findByFilter("serial_no,expense_num,file_bag_no", filter)) {
                serialNos.add(relation.getString("serial_no"));
                // add returns false for a bag number already seen, so each file bag yields one
                // cover even when many invoices share it; the cover takes the bill number of the
                // first such row.
                if (StringUtils.isNotBlank(relation.getString("file_bag_no")) && fileBagNos.add(relation.getString("file_bag_no"))) {
                    JSONObject cover = new JSONObject();
                    cover.put("type", "1");
                    cover.put("coverNo", relation.getString("file_bag_no"));
                    cover.put("expenseNum", relation.getString("expense_num"));
                    covers.add(cover);
                }
            }
            // Attachment relations are filtered by bill id only, without the resource and entity
            // filters applied to invoice relations.
            for (DynamicObject relation : QueryServiceHelper.query(ATTACH_RELATION, "attach_id", new QFilter("expense_id", "=", expenseId).toArray())) {
                attachIds.add(relation.getLong("attach_id"));
            }
        }
        if (serialList != null) {
            serialList.forEach(serialNo -> serialNos.add(String.valueOf(serialNo)));
        }
        if (attachList != null) {
            // Ids that do not parse become 0 through NumberUtils.toLong.
            attachList.forEach(id -> attachIds.add(NumberUtils.toLong(String.valueOf(id))));
        }
        JSONObject data = new JSONObject();
        JSONObject result = ResultContant.createSuccessJSONObject();
        result.put("data", data);
        data.put("cover", covers);
        // The three groups start empty and are filled from allInvoice below, so each invoice
        // object appears in allInvoice and in exactly one group.
        data.put("electronicInvoice", new JSONArray());
        data.put("paperInvoice", new JSONArray());
        data.put("overSeaInvoice", new JSONArray());
        JSONArray invoices = queryInvoices(new ArrayList<>(serialNos), viewCustomParam);
        data.put("allInvoice", invoices);
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            // Overseas is decided first, from the invoice type. Otherwise type "3", which
            // queryInvoices sets for image originals, marks paper, and anything else is
            // electronic.
            String group = InputInvoiceTypeEnum.containCurrencyId(invoice.getLong("invoice_type")) ? "overSeaInvoice"
                    : "3".equals(invoice.getString("type")) ? "paperInvoice" : "electronicInvoice";
            data.getJSONArray(group).add(invoice);
            // transDecimal counts missing or non-numeric amounts as 0, so one bad invoice does not
            // stop the sum.
            totalTaxAmount = totalTaxAmount.add(BigDecimalUtil.transDecimal(invoice.get("totalTaxAmount")));
            totalAmount = totalAmount.add(BigDecimalUtil.transDecimal(invoice.get("totalAmount")));
        }
        // Passes the live set; queryAttachments adds invoice-linked attachment ids to it.
        JSONArray attachments = queryAttachments(attachIds, serialNos);
        data.put("attachment", attachments);
        PageCache pageCache = new PageCache(pageId);
        // Example: the cache holds "5", and one cover, two invoices and one attachment get
        // viewIndex 6, 7, 8 and 9; the cache then holds "9", and a second bill on the same page
        // continues from 10.
        int seq = NumberUtils.toInt(pageCache.get(VIEW_INDEX_SEQ));
        // Numbering runs after attachments are loaded, so invoice-linked attachments are numbered
        // too. The group arrays hold the same objects as allInvoice, so the numbers show there as
        // well.
        for (JSONArray items : Arrays.asList(covers, invoices, attachments)) {
            for (int i = 0; i < items.size(); i++) {
                items.getJSONObject(i).put("viewIndex", String.valueOf(++seq));
            }
        }
        pageCache.put(VIEW_INDEX_SEQ, String.valueOf(seq));
        result.put("totalTaxAmount", totalTaxAmount);
        result.put("totalAmount", totalAmount);
        result.put("invoiceCount", invoices.size());
        result.put("attachmentCount", attachments.size());
        result.put("coverCount", covers.size());
        return result;
    }

    /**
     * 发票报文（合规性校验的结果带发票各字段），加上类型 invoice_type、币别、文件地址和校验结果 verifyResult、verify_level。
     * 原文件为图片的是纸质发票（type 3），其余为电子发票（type 2）
     */
    private JSONArray queryInvoices(List<String> serialNos, JSONObject viewCustomParam) {
        // A null check parameter becomes an empty object. The returned array is the base for every
        // enrichment below, matched by its serialNo field.
        JSONArray invoices = VerifyUtil.verifyBySerialNos(viewCustomParam == null ? new JSONObject() : viewCustomParam, serialNos, true);
        QFilter serialFilter = new QFilter("serial_no", "in", serialNos);
        // Both lookups use the same serial filter. An invoice without a file row gets no address
        // fields, and one without an invoice row gets a null currency.
        Map<String, DynamicObject> files = bySerialNo(QueryServiceHelper.query("rim_invoice_file",
                "serial_no,snapshot_url,pdf_url,ofd_url,image_url,xml_url,original_type", serialFilter.toArray()));
        Map<String, DynamicObject> rows = bySerialNo(QueryServiceHelper.query("rim_invoice", "serial_no,currencyid", serialFilter.toArray()));
        Set<String> blackTaxNos = new LinkedHashSet<>();
        // The whole blacklist is loaded without a filter and matched against each invoice's seller
        // tax number.
        QueryServiceHelper.query("rim_black_list", "tax_no", null).forEach(row -> blackTaxNos.add(row.getString("tax_no")));
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            String serialNo = invoice.getString("serialNo");
            invoice.put("invoice_type", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType")));
            invoice.put("currencyId", rows.get(serialNo) == null ? null : rows.get(serialNo).get("currencyid"));
            DynamicObject file = files.get(serialNo);
            String originalType = file == null ? null : file.getString("original_type");
            if (file != null) {
                // The original address follows original_type; for example, "4" reads ofd_url.
                // downloadUrl is only built when that address is non-blank.
                String localUrl = file.getString(ORIGINAL_URL.getOrDefault(StringUtils.defaultString(originalType), "pdf_url"));
                invoice.put("snapshotUrl", file.getString("snapshot_url"));
                invoice.put("pdfUrl", file.getString("pdf_url"));
                invoice.put("ofdUrl", file.getString("ofd_url"));
                invoice.put("imageUrl", file.getString("image_url"));
                invoice.put("localUrl", localUrl);
                invoice.put("downloadUrl", StringUtils.isBlank(localUrl) ? null : UrlServiceUtils.getDownloadUrl(localUrl));
                invoice.put("fileType", originalType);
            }
            // Only an image original ("2") makes a paper invoice ("3"); an invoice without a file
            // row also counts as electronic ("2").
            invoice.put("type", "2".equals(originalType) ? "3" : "2");
            JSONArray verifyResult = new JSONArray();
            String level = invoice.getString("errorLevel");
            // The compliance message serves as both the name and the text of its entry, at the
            // check's own error level.
            if (StringUtils.isNotBlank(invoice.getString("validateMessage"))) {
                verifyResult.add(verify(invoice.getString("validateMessage"), level, invoice.getString("validateMessage")));
            }
            if (blackTaxNos.contains(invoice.getString("salerTaxNo"))) {
                verifyResult.add(verify(ResManager.loadKDString("销方黑名单", "ExpenseRelationServiceAdapter_0", "imc-rim-common"), "1",
                        ResManager.loadKDString("销售方已列入黑名单", "ExpenseRelationServiceAdapter_1", "imc-rim-common")));
                // Keeps whichever of the current level and "1" sorts lower as a string; for
                // example, "2" becomes "1" while "0" stays "0".
                level = StringUtils.compare(level, "1") < 0 ? level : "1";
            }
            invoice.put("verifyResult", verifyResult);
            // verify_level is only filled when at least one verify entry exists.
            invoice.put("verify_level", verifyResult.isEmpty() ? null : level);
        }
        return invoices;
    }

    /**
     * Builds one verifyResult entry {name, config, msg}, where config carries the level.
     */
    private static JSONObject verify(String name, String config, String msg) {
        JSONObject verify = new JSONObject();
        verify.put("name", name);
        verify.put("config", config);
        verify.put("msg", msg);
        return verify;
    }

    /**
     * 附件（type 4）：原文件名、地址、文件类型编码、附件类型，关联的发票流水号 relationId
     */
    private JSONArray queryAttachments(Set<Long> attachIds, Set<String> serialNos) {
        // Maps each attachment id to its linked invoice serial number; if an attachment links to
        // several invoices, the last row read wins.
        Map<Long, String> relationIds = new HashMap<>();
        // Selects type-3 links either for an attachment already wanted or for a shown invoice, so
        // both sides can add to the result.
        QFilter linkFilter = new QFilter("relation_type", "=", "3")
                .and(new QFilter("attach_id", "in", attachIds).or(new QFilter("relation_id", "in", serialNos)));
        for (DynamicObject link : QueryServiceHelper.query(ATTACH_RELATION, "attach_id,relation_id", linkFilter.toArray())) {
            // Mutates the caller's set, so the attachment query below includes the invoice-linked
            // attachments found here.
            attachIds.add(link.getLong("attach_id"));
            relationIds.put(link.getLong("attach_id"), link.getString("relation_id"));
        }
        JSONArray attachments = new JSONArray();
        for (DynamicObject attach : QueryServiceHelper.query("rim_attach", "id,attach_no,attach_name,original_name,attach_url,attach_category",
                new QFilter("id", "in", attachIds).toArray())) {
            String url = attach.getString("attach_url");
            // The extension is taken from the decoded real path of the stored address.
            String ext = FileUtils.getFileTypeByPath(FileUtils.getDecodeRealPath(url));
            JSONObject item = new JSONObject();
            item.put("type", "4");
            item.put("attachNo", attach.getString("attach_no"));
            item.put("attachName", attach.getString("attach_name"));
            item.put("originalName", attach.getString("original_name"));
            item.put("originalFileName", attach.getString("original_name"));
            item.put("localUrl", url);
            item.put("downloadUrl", UrlServiceUtils.getDownloadUrl(url));
            item.put("fileType", FileUtils.isImage(ext) ? "2" : FILE_TYPES.getOrDefault(ext, "3"));
            item.put("attachCategory", attach.getLong("attach_category"));
            // Null for attachments tied only to the bill.
            item.put("relationId", relationIds.get(attach.getLong("id")));
            attachments.add(item);
        }
        return attachments;
    }

    /**
     * Later rows with the same serial_no overwrite earlier ones.
     */
    private static Map<String, DynamicObject> bySerialNo(List<DynamicObject> rows) {
        Map<String, DynamicObject> map = new HashMap<>(rows.size());
        rows.forEach(row -> map.put(row.getString("serial_no"), row));
        return map;
    }
}
