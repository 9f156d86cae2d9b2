/*
 * Saves invoices behind a type check. newInstance yields a service only for invoice types that
 * InputInvoiceTypeEnum recognises. save checks the invoice number and hands off to
 * InvoiceCollectService, and saveFileSync creates or updates the rim_invoice_file row keyed by the
 * serial number. The service holds no state, so one instance can be reused.
 */
package kd.imc.rim.common.invoice.save;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.message.exception.MsgException;

/**
 * 保存外部送来（如卡包推送）的发票到发票池，以及发票的文件（rim_invoice_file：票面快照）
 */
public class InvoiceSaveService {

    private static final String FILE = "rim_invoice_file";

    /**
     * 发票云类型编码的保存服务，不支持的类型为 null
     */
    public static InvoiceSaveService newInstance(String awsInvoiceType) {
        // A null return tells the caller that the type cannot be saved. The instance itself
        // carries no knowledge of the type.
        return InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceType) == null ? null : new InvoiceSaveService();
    }

    /**
     * 保存发票报文（带采集参数 collect_type、resource），同代码号码的发票已在发票池时更新它，并记为当前用户采集；
     * 没有发票号码时抛出 MsgException
     */
    public InvoiceSaveResult save(JSONObject invoice) {
        if (StringUtils.isBlank(invoice.getString("invoiceNo"))) {
            throw new MsgException("1003", ResManager.loadKDString("发票号码为空，不能保存。", "InvoiceSaveService_0", "imc-rim-common"));
        }
        // The same JSON is passed twice, serving both as the invoice and as the collect
        // parameters.
        long mainId = new InvoiceCollectService().save(invoice, invoice);
        return new InvoiceSaveResult(mainId);
    }

    /**
     * 保存发票的文件：票面快照为 invoice.snapshotUrl，原文件地址 fileUrl（空时不改）；已有文件时 replace 才覆盖
     */
    public void saveFileSync(String fileUrl, String serialNo, JSONObject invoice, boolean replace) {
        DynamicObject file = BusinessDataServiceHelper.loadSingle(FILE, "id,serial_no,snapshot_url,file_url,update_time", new QFilter("serial_no", "=", serialNo).toArray());
        // When a row exists and replace is false, nothing is written, so the first stored snapshot
        // is kept.
        if (file != null && !replace) {
            return;
        }
        if (file == null) {
            file = BusinessDataServiceHelper.newDynamicObject(FILE);
            file.set("serial_no", serialNo);
        }
        // snapshot_url is always overwritten, even with null when the invoice has no snapshotUrl.
        file.set("snapshot_url", invoice.getString("snapshotUrl"));
        // A blank fileUrl leaves the stored file_url as it was.
        if (StringUtils.isNotBlank(fileUrl)) {
            file.set("file_url", fileUrl);
        }
        file.set("update_time", new Date());
        SaveServiceHelper.save(new DynamicObject[] {file});
    }
}
