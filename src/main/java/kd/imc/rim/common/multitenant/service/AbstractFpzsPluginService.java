/*
 * The service behind the invoice assistant page. Pushed invoices go through InvoiceCollectService
 * and pushed files through RecognitionCheckTask. Uploaded files become rim_attach rows through
 * saveAttach, and getFpzsAttachList turns attachment ids back into page rows.
 * getBillInvoiceIdAndAttachId gathers what a bill already has from expense relations, push records
 * and attachment queries. The class keeps no state between calls.
 */
package kd.imc.rim.common.multitenant.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * 发票助手页面的数据服务：推送来的发票和附件入库，上传的附件（rim_attach）入库，附件和单据已有数据的查询。
 * 租户没有定制时用默认实现
 */
public abstract class AbstractFpzsPluginService {

    /** 扩展名对应的附件类型编码（见 AttachConstant）：1 pdf、2 图片、4 ofd、5 word、6 excel、7 ppt、8 txt、9 xml，其余 3 */
    private static final String[][] FILE_TYPES = {{"1", "pdf"}, {"2", "jpg jpeg png bmp gif tif tiff"}, {"4", "ofd"},
        {"5", "doc docx"}, {"6", "xls xlsx"}, {"7", "ppt pptx"}, {"8", "txt"}, {"9", "xml"}};

    /**
     * An anonymous subclass is needed because the class is abstract even though it declares no
     * abstract methods. It overrides nothing, so every method runs as written here.
     */
    public static AbstractFpzsPluginService newInstance() {
        return new AbstractFpzsPluginService() {
        };
    }

    /**
     * 推送来的发票（发票云报文）查验入库，推送来的文件（fids：文件地址）识别后入库。返回 {invoiceIds, uploadFileSerials}；
     * 一张也没有入库且有查验未通过的发票时抛出业务异常
     */
    public JSONObject dealWxPushInvoiceDataWithFile(JSONArray invoiceData, JSONArray fids, JSONObject businessParam) {
        JSONArray invoiceIds = new JSONArray();
        JSONArray serials = new JSONArray();
        List<String> failed = new ArrayList<>();
        InvoiceCollectService service = new InvoiceCollectService();
        // A null invoiceData or fids is treated as empty.
        for (int i = 0; invoiceData != null && i < invoiceData.size(); i++) {
            JSONObject invoice = service.collect(invoiceData.getJSONObject(i), businessParam, businessParam);
            // A result that carries mainId counts as stored. Otherwise its number and
            // checkDescription are kept for the error message; for example, number 123 gives an
            // entry that starts with 123:.
            if (invoice.get("mainId") != null) {
                invoiceIds.add(invoice.getLong("mainId"));
            } else {
                failed.add(invoice.getString("invoiceNo") + ":" + invoice.getString("checkDescription"));
            }
        }
        for (int i = 0; fids != null && i < fids.size(); i++) {
            String url = fids.getString(i);
            // The file name given to recognition is the part of the address after the last slash.
            // Every recognised entry with a serialNo is kept, and entries with a blank one are
            // skipped.
            for (JSONArray page : RecognitionCheckTask.recognize(url, StringUtils.substringAfterLast(url, "/"), businessParam, businessParam)) {
                for (int j = 0; j < page.size(); j++) {
                    if (StringUtils.isNotBlank(page.getJSONObject(j).getString("serialNo"))) {
                        serials.add(page.getJSONObject(j).getString("serialNo"));
                    }
                }
            }
        }
        // The exception is raised only when nothing at all was stored. For example, two failed
        // invoices plus one recognised file return normally, and the failures are not reported in
        // the result.
        if (invoiceIds.isEmpty() && serials.isEmpty() && !failed.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("推送的发票查验未通过：%s", "AbstractFpzsPluginService_0",
                    "imc-rim-common"), String.join("；", failed)));
        }
        JSONObject result = new JSONObject();
        result.put("invoiceIds", invoiceIds);
        result.put("uploadFileSerials", serials);
        return result;
    }

    /**
     * 推送来的附件（{url, name}）入库为收票用户的附件，返回附件id；没有时为空
     */
    public List<Long> saveAwsAttach(JSONArray attachmentData, long rimUserId) {
        // Ids come back in input order, one per entry. A null attachmentData gives an empty list.
        List<Long> ids = new ArrayList<>();
        for (int i = 0; attachmentData != null && i < attachmentData.size(); i++) {
            JSONObject attach = attachmentData.getJSONObject(i);
            ids.add(saveAttach(CommonUtils.getJsonValue(attach, String.class, "url", "fileUrl"),
                    CommonUtils.getJsonValue(attach, String.class, "name", "fileName"), rimUserId));
        }
        return ids;
    }

    /**
     * 附件的页面数据：id、attach_no、attach_name、attach_type、file_extension、create_time、attach_url、original_name、
     * icon_url、attach_size、remark、attach_category_id、attach_category_name（类型简称），与给出的发票关联时还有 serial_no
     */
    public JSONArray getFpzsAttachList(List<Long> attachIds, Set<String> invoiceSerialNos) {
        Map<String, String> serials = new HashMap<>();
        if (invoiceSerialNos != null && !invoiceSerialNos.isEmpty()) {
            // Only type 3 relations between the given attachments and the given serial numbers are
            // read. Without serial numbers no relation is read, and serial_no stays null.
            for (DynamicObject relation : QueryServiceHelper.query("rim_attach_relation", "attach_id,relation_id", new QFilter[] {
                    new QFilter("attach_id", "in", attachIds), new QFilter("relation_id", "in", new ArrayList<>(invoiceSerialNos)),
                    new QFilter("relation_type", "=", "3")})) {
                // Keyed by the attachment id as text to match attach.getString("id") below. An
                // attachment linked to several of the serial numbers keeps the last one read.
                serials.put(relation.getString("attach_id"), relation.getString("relation_id"));
            }
        }
        JSONArray rows = new JSONArray();
        for (DynamicObject attach : BusinessDataServiceHelper.load("rim_attach", "*", new QFilter("id", "in", attachIds).toArray())) {
            JSONObject row = new JSONObject(true);
            for (String key : new String[] {"id", "attach_no", "attach_name", "attach_type", "file_extension", "create_time",
                "attach_url", "original_name", "icon_url", "attach_size", "remark"}) {
                row.put(key, attach.get(key));
            }
            Long categoryId = DynamicObjectUtil.getDynamicObjectLongValue(attach.get("attach_category"));
            // The category is loaded once per attachment. A missing category leaves the name null.
            DynamicObject category = categoryId == null ? null : BusinessDataServiceHelper.loadSingle(categoryId, "bdm_attach_type");
            row.put("attach_category_id", categoryId);
            row.put("attach_category_name", category == null ? null : category.getString("simplify_name"));
            row.put("serial_no", serials.get(attach.getString("id")));
            rows.add(row);
        }
        return rows;
    }

    /**
     * 上传的文件（{url, name}）入库为附件（类型“其他”），给出发票序列号时与该发票关联；返回附件的页面数据
     */
    public JSONArray afterCloseAttachUpload(JSONArray uploadUrls, Map<String, Object> customParam, String serialNo) {
        List<Long> ids = new ArrayList<>();
        List<DynamicObject> relations = new ArrayList<>();
        for (int i = 0; uploadUrls != null && i < uploadUrls.size(); i++) {
            JSONObject upload = uploadUrls.getJSONObject(i);
            // customParam is read only when there is at least one upload, and its rim_user value
            // is stored on the attachment as given.
            long id = saveAttach(upload.getString("url"), upload.getString("name"), customParam.get("rim_user"));
            ids.add(id);
            // A type 3 relation links each new attachment to the invoice, the same type that
            // getFpzsAttachList reads back.
            if (StringUtils.isNotBlank(serialNo)) {
                DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
                relation.set("attach_id", String.valueOf(id));
                relation.set("relation_id", serialNo);
                relation.set("relation_type", "3");
                relations.add(relation);
            }
        }
        // All relations are saved in one call after the attachments, since each relation needs a
        // new attachment id.
        SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
        // Passing the serial number back lets the returned rows carry serial_no for the relations
        // just written.
        return getFpzsAttachList(ids, StringUtils.isBlank(serialNo) ? null : Collections.singleton(serialNo));
    }

    /**
     * 单据已有的发票和附件的id：{invoiceIds, attachIds}。发票为单据关联（rim_expense_relation）的和推送给单据的，
     * 附件为单据的附件关联和推送给单据的
     */
    public JSONObject getBillInvoiceIdAndAttachId(Map<String, Object> param) {
        // The casts require billId, entityId and resource to be strings or null in param.
        String billId = (String) param.get("billId");
        String entityId = (String) param.get("entityId");
        String resource = (String) param.get("resource");
        // A set, so a serial number that is both related and pushed counts once, in the order it
        // was first seen.
        Set<String> serialNos = new LinkedHashSet<>();
        for (DynamicObject relation : new ExpenseRelationService().findByFilter("serial_no", new QFilter("expense_id", "=", billId))) {
            serialNos.add(relation.getString("serial_no"));
        }
        serialNos.addAll(FpzsMainService.getFpzsPushInvoices(billId, entityId, resource));
        JSONArray invoiceIds = new JSONArray();
        // Invoice ids come out sorted by id. Serial numbers with no pool row are skipped.
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "id", new QFilter("serial_no", "in",
                new ArrayList<>(serialNos)).toArray(), "id")) {
            invoiceIds.add(invoice.getLong("id"));
        }
        JSONArray attachIds = new JSONArray();
        // Attachment ids arrive as strings and must parse as longs.
        for (String attachId : new AttachQueryService().getFpzsAttachIds(billId, entityId, resource)) {
            attachIds.add(Long.valueOf(attachId));
        }
        JSONObject result = new JSONObject();
        result.put("invoiceIds", invoiceIds);
        result.put("attachIds", attachIds);
        return result;
    }

    /**
     * 保存一个附件：名称（不含扩展名）、原文件名、扩展名、类型、大小，类型为“其他”
     */
    private static long saveAttach(String url, String name, Object rimUser) {
        // A blank name falls back to the last path segment of the url.
        String fileName = StringUtils.defaultIfBlank(name, StringUtils.substringAfterLast(url, "/"));
        String extension = FileUtils.getFileType(url, fileName);
        String type = "3";
        for (String[] fileType : FILE_TYPES) {
            // The last matching group wins, and an empty extension never matches, so unknown or
            // missing extensions stay 3. Padding both sides with spaces makes only whole words
            // match: jpeg becomes 2, while tif does not match inside tiff.
            type = (" " + fileType[1] + " ").contains(" " + extension + " ") && !extension.isEmpty() ? fileType[0] : type;
        }
        DynamicObject attach = BusinessDataServiceHelper.newDynamicObject("rim_attach");
        attach.set("attach_no", UUID.randomUUID());
        // substringBeforeLast keeps the whole name when it has no dot.
        attach.set("attach_name", StringUtils.substringBeforeLast(fileName, "."));
        attach.set("original_name", fileName);
        attach.set("file_extension", extension);
        attach.set("attach_type", type);
        attach.set("attach_url", url);
        attach.set("icon_url", AttachConstant.getAttachIconUrl(type));
        // The whole file is fetched only to measure its size.
        attach.set("attach_size", (long) FileUtils.getAttachmentByte(url).length);
        attach.set("attach_category", BusinessDataServiceHelper.loadSingle(AttachConstant.ATTACH_OTHER_CATEGORY_ID, "bdm_attach_type"));
        // user is the logged-in user, while rim_user is the id passed in by the caller.
        attach.set("user", RequestContext.get().getUserId());
        attach.set("rim_user", rimUser);
        attach.set("create_time", new Date());
        attach.set("update_time", new Date());
        SaveServiceHelper.save(new DynamicObject[] {attach});
        return attach.getLong("id");
    }
}
