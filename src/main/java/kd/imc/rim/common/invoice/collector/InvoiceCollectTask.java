/*
 * Runs on a background thread for one upload batch: each file goes through readExcel for the check
 * template or through RecognitionCheckTask.recognize, and every resulting page of invoice messages
 * is written to the page cache of pageId. Progress is written before each file and once at the
 * end, and for each file the page keys are written before the page-count key, so a reader that
 * sees task_url can read every page. Auto-sign counts come from originalState on each saved
 * message. The RequestContext captured on the request thread is installed first, so the service
 * calls act for that user and org.
 */
package kd.imc.rim.common.invoice.collector;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.mvc.cache.PageCache;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionProgress;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionProgressError;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.FileUtils;

/**
 * 发票签收页面上传的一批文件的后台采集：逐个文件识别（Excel 按查验模板逐行）、查验、保存，结果写入页面缓存供页面轮询：
 * progress（RecognitionProgress，最后为 100），每个文件的 task_地址_页号（该页的发票报文数组，识别失败的页为
 * {isFalse, pageUrl, pageIndex}）和 task_地址（页数，写在各页之后），Excel 查验不通过的行 failed_task_地址_1；
 * 自动签收时 success_sign_invoice、fail_sign_invoice（张数）和 serialnolist
 */
public class InvoiceCollectTask implements Runnable {

    /**
     * Captured on the request thread and installed by run, because service calls read user and org
     * from the RequestContext of the current thread.
     */
    private final RequestContext context;

    private final String pageId;

    /**
     * Each map supplies url, name and seq; url is also part of every cache key for that file.
     */
    private final List<Map<String, String>> fileUrls;

    /**
     * Shared template; run clones it per file, so one file's uploadIndex never carries over to the
     * next.
     */
    private final JSONObject businessParam;

    public InvoiceCollectTask(RequestContext context, String pageId, List<Map<String, String>> fileUrls,
            JSONObject businessParam) {
        this.context = context;
        this.pageId = pageId;
        this.fileUrls = fileUrls;
        this.businessParam = businessParam;
    }

    @Override
    public void run() {
        RequestContext.set(context);
        IPageCache cache = new PageCache(pageId);
        int size = fileUrls.size();
        RecognitionProgress progress = new RecognitionProgress();
        progress.setUrls(fileUrls.stream().map(file -> file.get("url")).toArray());
        progress.setHandleSize(size);
        progress.setHandleUrlSize(size);
        progress.setUnHandleSize(size);
        List<RecognitionProgressError> errors = new ArrayList<>();
        // Same test collect uses to decide auto-signing, so counts are taken only when signing was
        // requested.
        boolean autoSign = "1".equals(businessParam.getString("originalState"));
        int signed = 0;
        int unsigned = 0;
        StringJoiner signedSerials = new StringJoiner(",");
        for (int i = 0; i < size; i++) {
            String url = fileUrls.get(i).get("url");
            String name = fileUrls.get(i).get("name");
            progress.setHandleUrl(url);
            progress.setHandleUrlIndex(i + 1);
            // Written before the file is processed; the percentage set after each file reaches the
            // cache only with the next file's write or the final one.
            cache.put("progress", JSON.toJSONString(progress));
            // The clone is shallow, but only the top-level uploadIndex changes per file.
            JSONObject param = (JSONObject) businessParam.clone();
            param.put("uploadIndex", fileUrls.get(i).get("seq"));
            List<JSONArray> pages;
            try {
                pages = FileUtils.isExcel(name) ? readExcel(cache, url, param) : RecognitionCheckTask.recognize(url, name, param, null);
            } catch (RuntimeException e) {
                // A failing file gets the template hint only when it is Excel, and counts as zero
                // pages, so task_url is still written as "0".
                errors.add(new RecognitionProgressError(url, e.getMessage(), FileUtils.isExcel(name) ? ResManager.loadKDString(
                        "请按发票查验模板填写后重新上传。", "InvoiceCollectTask_0", "imc-rim-common") : null));
                pages = Collections.emptyList();
            }
            boolean pageFailed = false;
            for (int n = 0; n < pages.size(); n++) {
                for (JSONObject invoice : pages.get(n).toJavaList(JSONObject.class)) {
                    // One isFalse message on any page marks the file, and the file gets a single
                    // error entry however many pages failed.
                    pageFailed |= invoice.get("isFalse") != null;
                    // Only saved messages have mainId; Excel rows that failed checking stay in
                    // readExcel's failed list and never reach this loop.
                    if (autoSign && invoice.getString("mainId") != null) {
                        if ("1".equals(invoice.getString("originalState"))) {
                            signed++;
                            signedSerials.add(invoice.getString("serialNo"));
                        } else {
                            unsigned++;
                        }
                    }
                }
                // Page numbers in the key start at 1.
                cache.put("task_" + url + "_" + (n + 1), pages.get(n).toJSONString());
            }
            if (pageFailed) {
                errors.add(new RecognitionProgressError(url, ResManager.loadKDString("部分页识别失败", "InvoiceCollectTask_1",
                        "imc-rim-common"), null));
            }
            cache.put("task_" + url, String.valueOf(pages.size()));
            progress.setUnHandleSize(size - i - 1);
            // Tops out at 99 while files remain, so 100 comes only from the final write; for
            // example 3 files give 33, 66 and 99.
            progress.setProgress((i + 1) * 99 / size);
        }
        // These keys are written only when the count is positive, so a missing key means zero.
        if (signed > 0) {
            cache.put("success_sign_invoice", String.valueOf(signed));
            cache.put("serialnolist", signedSerials.toString());
        }
        if (unsigned > 0) {
            cache.put("fail_sign_invoice", String.valueOf(unsigned));
        }
        progress.setRecognitionProgressErrors(errors);
        progress.setProgress(100);
        cache.put("progress", JSON.toJSONString(progress));
    }

    /**
     * 按查验模板读 Excel 第一张表（第一行为表头；列为发票代码、发票号码、开票日期、金额、校验码后六位），逐行查验保存。
     * 查验不通过的行写入 failed_task_地址_1；没有数据或无法读取时抛出业务异常
     */
    private List<JSONArray> readExcel(IPageCache cache, String url, JSONObject param) {
        JSONArray invoices = new JSONArray();
        JSONArray failed = new JSONArray();
        InvoiceCollectService service = new InvoiceCollectService();
        DataFormatter formatter = new DataFormatter();
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(FileUtils.getAttachmentByte(url)))) {
            Sheet sheet = workbook.getSheetAt(0);
            // Row 0 is the header and getLastRowNum is zero-based, so a sheet with a header and 3
            // data rows reads r = 1 to 3; a missing row becomes five empty values.
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                String[] values = new String[5];
                for (int c = 0; c < values.length; c++) {
                    Cell cell = row == null ? null : row.getCell(c);
                    // Date-formatted numeric cells are turned into text through DateUtils.format;
                    // other cells take their displayed text, trimmed, so numbers keep the sheet's
                    // formatting.
                    values[c] = cell == null ? "" : cell.getCellType() == org.apache.poi.ss.usermodel.CellType.NUMERIC
                            && DateUtil.isCellDateFormatted(cell) ? DateUtils.format(cell.getDateCellValue())
                            : formatter.formatCellValue(cell).trim();
                }
                // Rows with no invoice number, blank rows included, are skipped.
                if (values[1].isEmpty()) {
                    continue;
                }
                // true gives an ordered object, so the keys keep this order in the JSON.
                JSONObject recognized = new JSONObject(true);
                recognized.put("invoiceCode", values[0]);
                recognized.put("invoiceNo", values[1]);
                recognized.put("invoiceDate", values[2]);
                // A blank amount becomes null; collect then falls back to totalAmount, which Excel
                // rows never set, so the check is sent without an amount.
                recognized.put("invoiceAmount", values[3].isEmpty() ? null : values[3]);
                recognized.put("checkCode", values[4]);
                // Each row is checked and saved at once, so rows already processed stay saved if a
                // later row throws.
                JSONObject invoice = service.collect(recognized, param, null);
                if ("2".equals(invoice.getString("checkStatus"))) {
                    failed.add(invoice);
                } else {
                    invoices.add(invoice);
                }
            }
        } catch (IOException | RuntimeException e) {
            // Business exceptions keep their own message; any other failure, such as a corrupt
            // file, becomes the unreadable-file message that run records for the file.
            if (e instanceof KDBizException) {
                throw (KDBizException) e;
            }
            throw new KDBizException(ResManager.loadKDString("Excel文件无法读取。", "InvoiceCollectTask_2", "imc-rim-common"));
        }
        if (invoices.isEmpty() && failed.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("文件中没有发票数据。", "InvoiceCollectTask_3", "imc-rim-common"));
        }
        if (!failed.isEmpty()) {
            // Stored as page 1, the only failed page.
            cache.put("failed_task_" + url + "_1", failed.toJSONString());
        }
        // Always one page holding the rows that passed; it is empty when every row failed the
        // check.
        return Collections.singletonList(invoices);
    }
}
