/*
 * Sends invoice checks to the cloud service through callCloud and stores the result through save,
 * which updates or creates the rim_invoice row matched by code and number and adds one
 * rim_user_relation row per serial number and user. collect chains the steps for one recognized
 * invoice: check or direct save, then VerifyUtil compliance verification on the saved id, then an
 * optional auto-sign update of that same row. save writes serialNo, mainId and the module type
 * back into the message it was given, and callers read those keys from it afterwards. User and org
 * values all come from the RequestContext of the calling thread, so that context must be set
 * before any method runs.
 */
package kd.imc.rim.common.invoice.collector;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * 发票采集：向发票云查验、保存到发票池 rim_invoice 并记为当前用户采集（rim_user_relation），合规性校验和自动签收，
 * 删除当前用户的发票。发票云地址取自配置 rim_config.invoice_cloud_url，请求与应答都是 JSON，应答为 {errcode, description, data}
 */
public class InvoiceCollectService {

    /**
     * Config key read by callCloud on every call; the path is appended straight after its value,
     * for example a base ending in /api plus "/check" gives /api/check.
     */
    public static final String CONFIG_CLOUD_URL = "invoice_cloud_url";

    public static final String INVOICE = "rim_invoice";

    public static final String RELATION = "rim_user_relation";

    /** 发票报文的键与发票池的字段 */
    public static final String[][] FIELDS = {{"serialNo", "serial_no"}, {"invoiceCode", "invoice_code"},
            {"invoiceNo", "invoice_no"}, {"invoiceDate", "invoice_date"}, {"invoiceAmount", "invoice_amount"},
            {"totalTaxAmount", "total_tax_amount"}, {"totalAmount", "total_amount"}, {"checkCode", "check_code"},
            {"salerName", "saler_name"}, {"salerTaxNo", "saler_tax_no"}, {"buyerName", "buyer_name"},
            {"buyerTaxNo", "buyer_tax_no"}, {"invoiceStatus", "invoice_status"}, {"checkStatus", "check_status"},
            {"originalState", "original_state"}, {"invoice_info", "invoice_info"}, {"isStorage", "is_storage"},
            {"errorLevel", "error_level"}, {"collect_type", "collect_type"}, {"expenseStatus", "expense_status"}};

    /**
     * Shared by all calls and sets only the 10 second connect timeout; callCloud adds a 60 second
     * timeout to each request.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    public JSONObject checkInvoice(String invoiceCode, String invoiceNo, Long invoiceType, String invoiceDate,
            BigDecimal amount, String checkCode, JSONObject businessParam) {
        // Same as the eight-argument overload with digitalSignFlag false.
        return checkInvoice(invoiceCode, invoiceNo, invoiceType, invoiceDate, amount, checkCode, businessParam, false);
    }

    /**
     * 查验发票（金额为不含税金额或价税合计，校验码为后六位，digitalSignFlag 为数电纸票），通过时把发票云返回的票面
     * 保存到发票池。返回 {errcode, description, data: 发票, mainId}
     */
    public JSONObject checkInvoice(String invoiceCode, String invoiceNo, Long invoiceType, String invoiceDate,
            BigDecimal amount, String checkCode, JSONObject businessParam, boolean digitalSignFlag) {
        JSONObject request = new JSONObject();
        request.put("invoiceCode", invoiceCode);
        request.put("invoiceNo", invoiceNo);
        // A null type is sent as null without an enum lookup; any other value is converted to the
        // cloud's type code through getAwsType.
        request.put("invoiceType", invoiceType == null ? null : InputInvoiceTypeEnum.getInvoiceType(invoiceType).getAwsType());
        request.put("invoiceDate", invoiceDate);
        request.put("amount", amount);
        request.put("checkCode", checkCode);
        request.put("digitalSign", digitalSignFlag);
        JSONObject result = callCloud("/check", request);
        if (ResultContant.isSuccess(result)) {
            JSONObject invoice = result.getJSONObject("data");
            // Set before saving, so the stored check_status records a passed check; collect uses
            // "2" for a failed check and "4" for a type saved without one.
            invoice.put("checkStatus", "1");
            // save also writes serialNo and mainId into this data object, so result.data carries
            // them as well.
            result.put("mainId", save(invoice, businessParam));
        }
        return result;
    }

    /**
     * 采集一张识别出（或从 Excel 读出）的发票：要查验的类型（类型未知时也查验）先查验，不通过时返回带查验结果的原数据
     * （checkStatus 2，不保存）；其余类型直接保存（checkStatus 4）。保存后做合规性校验，开启自动签收时
     * （businessParam.originalState 为 1）签收合规等级不为 0 的发票。返回发票报文
     */
    public JSONObject collect(JSONObject recognized, JSONObject businessParam, Map<String, Object> customParam) {
        Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(recognized.getString("invoiceType"));
        Object uploadSeq = businessParam.get("uploadIndex");
        Long mainId;
        // A null type, meaning the cloud code had no module type, also takes the check path.
        if (type == null || InputInvoiceTypeEnum.needCheck(type)) {
            // The amount without tax wins and the total is the fallback; for example invoiceAmount
            // "" with totalAmount 113.00 sends 113.00, and if both are missing the amount is sent
            // as null.
            Object amount = StringUtils.isBlank(recognized.getString("invoiceAmount")) ? recognized.get("totalAmount")
                    : recognized.get("invoiceAmount");
            // Only the last six characters of the check code are sent; StringUtils.right returns
            // shorter codes unchanged and null for null.
            JSONObject result = checkInvoice(recognized.getString("invoiceCode"), recognized.getString("invoiceNo"), type,
                    recognized.getString("invoiceDate"), amount == null ? null : BigDecimalUtil.transDecimal(amount),
                    StringUtils.right(recognized.getString("checkCode"), 6), businessParam);
            if (!ResultContant.isSuccess(result)) {
                // On a failed check the data goes back unsaved with the module type, and
                // InvoiceCollectTask.readExcel relies on checkStatus "2" to put the row in its
                // failed list.
                recognized.put("invoiceType", type);
                recognized.put("checkStatus", "2");
                recognized.put("checkDescription", result.getString("description"));
                recognized.put("uploadSeq", uploadSeq);
                return recognized;
            }
            mainId = result.getLong("mainId");
        } else {
            recognized.put("checkStatus", "4");
            mainId = save(recognized, businessParam);
        }
        // One id is passed, so only the first element of the returned array is used, and that
        // element becomes the returned message.
        JSONObject invoice = VerifyUtil.verifyByMainIds(customParam == null ? new HashMap<>() : customParam,
                Collections.singletonList(mainId), null, true).getJSONObject(0);
        String serialNo = invoice.getString("serialNo");
        String level = invoice.getString("errorLevel");
        // needUserRelation "0" passes false as the last flag; any other value, including an absent
        // key, passes true.
        VerifyUtil.updateDataStatus(level, serialNo, type, true, !"0".equals(businessParam.getString("needUserRelation")));
        // Only the string "0" blocks auto-signing, so a null error level still signs when
        // originalState is "1".
        if ("1".equals(businessParam.getString("originalState")) && !"0".equals(level)) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(mainId, INVOICE);
            row.set("original_state", "1");
            // The or_0 marker that save writes on new rows becomes or_1, so invoice_info agrees
            // with original_state.
            row.set("invoice_info", row.getString("invoice_info").replace("or_0", "or_1"));
            row.set("original_time", new Date());
            row.set("receiver", RequestContext.get().getUserId());
            if (businessParam.get("autoSignExpenseStatus") != null) {
                row.set("expense_status", String.valueOf(businessParam.get("autoSignExpenseStatus")));
            }
            SaveServiceHelper.save(new DynamicObject[] {row});
            // The message is updated to match the row; InvoiceCollectTask counts a message as
            // signed by this originalState "1".
            invoice.put("originalState", "1");
            invoice.put("invoice_info", row.getString("invoice_info"));
        }
        // uploadSeq carries the uploadIndex that InvoiceCollectTask sets per file, and it is set
        // on both the failure return and this one.
        invoice.put("uploadSeq", uploadSeq);
        return invoice;
    }

    /**
     * 保存发票（同代码号码的发票已在发票池时更新它），并记为当前用户采集；报文得到 serialNo、mainId 和模块的发票类型
     */
    public long save(JSONObject invoice, JSONObject businessParam) {
        // The cloud type code in the message is replaced here by the module type, which goes into
        // invoice_type and stays visible to the caller.
        Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
        invoice.put("invoiceType", type);
        // Rows match on invoice_code and invoice_no only, so collecting the same invoice again
        // updates that row and keeps its serial_no, original_state and invoice_info.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(INVOICE, "*", new QFilter[] {
                new QFilter("invoice_code", "=", invoice.getString("invoiceCode")),
                new QFilter("invoice_no", "=", invoice.getString("invoiceNo"))});
        if (row == null) {
            // Defaults for new rows only: a fresh serial number, not signed, and the or_0 marker
            // that collect may later replace.
            row = BusinessDataServiceHelper.newDynamicObject(INVOICE);
            row.set("serial_no", UUID.randomUUID());
            row.set("original_state", "0");
            row.set("invoice_info", "or_0,");
            row.set("createtime", new Date());
        }
        // Null values are skipped, so an update never blanks a stored field, and serialNo is never
        // copied, so the stored serial number is kept; invoiceDate is parsed from text, and fields
        // ending in amount (invoice_amount, total_tax_amount, total_amount) become decimals.
        for (String[] field : FIELDS) {
            Object value = invoice.get(field[0]);
            if (value != null && !"serialNo".equals(field[0])) {
                row.set(field[1], "invoiceDate".equals(field[0]) ? DateUtils.stringToDate(value.toString())
                        : field[1].endsWith("amount") ? BigDecimalUtil.transDecimal(value) : value);
            }
        }
        // reference builds an object that holds only the id, so no load is needed, while tax_org
        // is loaded in full from the tax org id of the current org.
        row.set("invoice_type", reference("bd_invoice_type", type));
        row.set("collect_type", businessParam.getString("collect_type"));
        row.set("resource", businessParam.getString("resource"));
        row.set("org", reference("bos_org", RequestContext.get().getOrgId()));
        row.set("tax_org", BusinessDataServiceHelper.loadSingle(TenantUtils.getTaxOrgId(RequestContext.get().getOrgId()), "bos_org"));
        SaveServiceHelper.save(new DynamicObject[] {row});
        String serialNo = row.getString("serial_no");
        String userId = RequestContext.get().getUserId();
        // The relation is keyed by serial number and user: saving again as the same user adds no
        // duplicate, another user collecting the same invoice gets a row of their own, and
        // delInvoice removes exactly this pair.
        QFilter[] own = {new QFilter("serial_no", "=", serialNo), new QFilter("user", "=", userId)};
        if (BusinessDataServiceHelper.loadSingle(RELATION, "id", own) == null) {
            DynamicObject relation = BusinessDataServiceHelper.newDynamicObject(RELATION);
            relation.set("serial_no", serialNo);
            relation.set("user", userId);
            relation.set("org", RequestContext.get().getOrgId());
            relation.set("collect_type", businessParam.getString("collect_type"));
            SaveServiceHelper.save(new DynamicObject[] {relation});
        }
        invoice.put("serialNo", serialNo);
        invoice.put("mainId", row.getLong("id"));
        return row.getLong("id");
    }

    /**
     * Unsaved object of the entity with only its id set, used to fill a base-data reference
     * without loading it.
     */
    private static DynamicObject reference(String entity, Object id) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        object.set("id", id);
        return object;
    }

    /**
     * 删除当前用户对该发票的采集关系（发票仍在发票池中）；没有序列号时无需删除。当前用户未采集该发票时返回 false
     */
    public boolean delInvoice(String serialNo) {
        // A blank serial number reports success without touching the database.
        if (StringUtils.isBlank(serialNo)) {
            return true;
        }
        // Only the current user's relation is removed; the rim_invoice row and other users'
        // relations stay.
        return DeleteServiceHelper.delete(RELATION, new QFilter[] {new QFilter("serial_no", "=", serialNo),
                new QFilter("user", "=", RequestContext.get().getUserId())}) > 0;
    }

    /**
     * 采集参数的扩展字段：配置 rim_config.collect_custom_field（JSON 对象），没有配置时为 null
     */
    public Map<String, Object> addCustomField(AbstractFormPlugin plugin) {
        // Parsed again on each call; collect turns a null result into an empty map before
        // verification.
        String fields = RimConfigUtils.getConfig("collect_custom_field");
        return StringUtils.isBlank(fields) ? null : JSON.parseObject(fields);
    }

    /**
     * 调用发票云，失败（未配置、连不上）时返回错误结果
     */
    public static JSONObject callCloud(String path, JSONObject request) {
        // Read on every call, so a config change applies to the next request.
        String url = RimConfigUtils.getConfig(CONFIG_CLOUD_URL);
        if (StringUtils.isBlank(url)) {
            // Failures use code 9999 in the same shape as cloud answers, so callers only test the
            // result and need no exception handling.
            return ResultContant.createJSONObject("9999",
                    ResManager.loadKDString("未配置发票云地址。", "InvoiceCollectService_0", "imc-rim-common"));
        }
        try {
            HttpRequest httpRequest = HttpRequest.newBuilder(URI.create(url + path)).timeout(Duration.ofSeconds(60))
                    .header("Content-Type", "application/json;charset=utf-8")
                    .POST(HttpRequest.BodyPublishers.ofString(request.toJSONString(), StandardCharsets.UTF_8)).build();
            // The body is parsed whatever the HTTP status is, and the errcode inside it decides
            // success.
            return JSON.parseObject(CLIENT.send(httpRequest, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body());
        } catch (IOException | InterruptedException | IllegalArgumentException e) {
            if (e instanceof InterruptedException) {
                // Catching InterruptedException clears the thread's interrupt flag, so it is set
                // again for the caller.
                Thread.currentThread().interrupt();
            }
            // IllegalArgumentException covers a malformed configured URL from URI.create; its
            // message goes into the 9999 description.
            return ResultContant.createJSONObject("9999", String.format(
                    ResManager.loadKDString("发票云服务调用失败：%s", "InvoiceCollectService_1", "imc-rim-common"), e.getMessage()));
        }
    }
}
