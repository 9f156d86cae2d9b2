/*
 * Designed to run as a Callable that carries the caller's RequestContext. It builds a PNG of the
 * invoice JSON through ImageSynthesis and uploads it to the attachment file service. It then
 * records the returned path as snapshot_url on the rim_invoice_file row keyed by the serial
 * number, and answers with error JSON or a success JSON holding the paths.
 */
package kd.imc.rim.common.invoice.recognitionnew.task;

import java.io.ByteArrayInputStream;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

import invoiceimage.ImageSynthesis;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

/**
 * 按发票数据生成票面图片（图片合成服务），存入文件服务，并记为发票文件 rim_invoice_file 的快照 snapshot_url
 */
public class FileGenerateTask implements Callable<JSONObject> {

    /**
     * The context of the submitting request, which call restores on the thread that runs it.
     */
    private final RequestContext ctx;

    private final String serialNo;

    private final JSONObject invoice;

    public FileGenerateTask(RequestContext ctx, String serialNo, JSONObject invoice) {
        this.ctx = ctx;
        this.serialNo = serialNo;
        this.invoice = invoice;
    }

    /**
     * 成功时返回 {errcode, description, data: {snapshotUrl, localUrl, pdfUrl, kdcloudUrl, downloadUrl, fileType}}，
     * 图片为 png（文件类型 2）；没有流水号或合成失败时返回错误结果
     */
    @Override
    public JSONObject call() {
        // A null context leaves whatever RequestContext the running thread already has. It is set
        // before anything else so that the services below run under the caller's context.
        if (ctx != null) {
            RequestContext.set(ctx);
        }
        // Checked before synthesis, because the serial number names both the stored file and the
        // row that is looked up. Without it no image is built or uploaded.
        if (StringUtils.isBlank(serialNo)) {
            return ResultContant.createJSONObject("0001", ResManager.loadKDString("发票流水号为空", "FileGenerateTask_0", "imc-rim-common"));
        }
        byte[] image;
        // Only a RuntimeException from synthesis becomes error 0002 with the exception message.
        // Errors thrown later by the upload or the save propagate out of call.
        try {
            image = ImageSynthesis.synthesize(invoice);
        } catch (RuntimeException e) {
            return ResultContant.createJSONObject("0002", String.format(
                    ResManager.loadKDString("图片合成服务调用失败：%s", "FileGenerateTask_1", "imc-rim-common"), e.getMessage()));
        }
        // The random UUID directory keeps repeated runs for the same serial number apart. For
        // example, serial S1 is stored as rim/invoice/<uuid>/S1.png with a new uuid each time.
        String path = FileServiceFactory.getAttachmentFileService().upload(new FileItem(serialNo + ".png",
                "rim/invoice/" + UUID.randomUUID() + "/" + serialNo + ".png", new ByteArrayInputStream(image)));
        QFilter filter = new QFilter("serial_no", "=", serialNo);
        // An existing row for the serial number is reused, so a second run overwrites snapshot_url
        // instead of adding a row. A new row is created only when none exists.
        DynamicObject file = BusinessDataServiceHelper.loadSingle("rim_invoice_file", "id,serial_no,snapshot_url", filter.toArray());
        if (file == null) {
            file = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
            file.set("serial_no", serialNo);
        }
        file.set("snapshot_url", path);
        SaveServiceHelper.save(new DynamicObject[] {file});
        JSONObject data = new JSONObject();
        data.put("snapshotUrl", path);
        // snapshotUrl and localUrl both carry the stored path. pdfUrl and kdcloudUrl are passed
        // through from the input invoice and are null when it lacks them.
        data.put("localUrl", path);
        data.put("pdfUrl", invoice.getString("pdfUrl"));
        data.put("kdcloudUrl", invoice.getString("kdcloudUrl"));
        data.put("downloadUrl", UrlServiceUtils.getDownloadUrl(path));
        // Type 2 marks the result as an image file.
        data.put("fileType", "2");
        JSONObject result = ResultContant.createSuccessJSONObject();
        result.put("data", data);
        return result;
    }
}
