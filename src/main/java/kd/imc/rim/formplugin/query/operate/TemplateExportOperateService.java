/*
 * Exports input invoices into an Excel workbook shaped by a bundled import template, and can zip
 * that workbook together with each invoice's stored files. operate picks the invoice keys, checks
 * organisation permission, and then takes one of two paths. For up to 100 invoices it builds the
 * file inline and opens a temporary URL. For more, it hands the job to a background thread that
 * tracks progress on a download-center record. writeTemplateWorkbook does the core work: it loads
 * main, per-type sub and file rows in batches of 2000, reads each template sheet's schema and
 * field-key rows, and writes one row per invoice or per invoice item, filling each cell through
 * getFieldValue. Each stage deletes the temp files it creates, except the returned Excel or zip
 * file, which the caller must delete.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.SpecialTypeMarkEnum;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.formplugin.downloadcenter.DownLoadService;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 基于进销项普通导入模板的发票导出服务
 * <p>
 * 读取进销项发票导入模板作为骨架，利用模板中每个sheet的字段定义（字段标识行）
 * 从数据库查询数据填充到对应的sheet中。
 * <p>
 * 支持两种导出模式：导出数据excel（不含文件资源）和全量导出zip（含发票文件原文件+excel）
 *
 */
public class TemplateExportOperateService extends InvoiceOperateService {

    private final static Log LOGGER = LogFactory.getLog(TemplateExportOperateService.class);

    /**
     * Used only as the third argument of FileUploadUtils.getTempFileUrl in the two synchronous
     * upload calls; nothing else in this class reads it.
     */
    private static final int BATCH = 5000;

    /**
     * 数据库批量查询大小
     */
    private static final int BATCH_QUERY_SIZE = 2000;

    /**
     * 模板中数据内容起始行（跳过前4行表头）
     */
    private static final int DATA_START_ROW = 4;

    /**
     * 模板中字段标识所在行
     */
    private static final int FIELD_NAME_ROW = 2;

    /**
     * 模板中中文名称所在行
     */
    private static final int CHINESE_NAME_ROW = 3;

    /**
     * 追加的文件字段标识和标题
     */
    private static final String[][] EXTRA_FILE_FIELDS = {
            {"serial_no", ResManager.loadKDString("发票流水号", "TemplateExportOperateService_8", "imc-rim-formplugin", new Object[0])},
            {"file_hash", ResManager.loadKDString("文件hash", "TemplateExportOperateService_9", "imc-rim-formplugin", new Object[0])},
            {"pdf_url", ResManager.loadKDString("pdf地址", "TemplateExportOperateService_10", "imc-rim-formplugin", new Object[0])},
            {"ofd_url", ResManager.loadKDString("ofd地址", "TemplateExportOperateService_25", "imc-rim-formplugin", new Object[0])},
            {"image_url", ResManager.loadKDString("图片地址", "TemplateExportOperateService_11", "imc-rim-formplugin", new Object[0])},
            {"xml_url", ResManager.loadKDString("xml地址", "TemplateExportOperateService_12", "imc-rim-formplugin", new Object[0])},
            {"snapshot_url", ResManager.loadKDString("快照地址", "TemplateExportOperateService_13", "imc-rim-formplugin", new Object[0])},
            {"icon_url", ResManager.loadKDString("图标地址", "TemplateExportOperateService_14", "imc-rim-formplugin", new Object[0])},
            {"rotation_angle", ResManager.loadKDString("旋转角度", "TemplateExportOperateService_15", "imc-rim-formplugin", new Object[0])},
            {"region", ResManager.loadKDString("发票区域", "TemplateExportOperateService_16", "imc-rim-formplugin", new Object[0])},
            {"pixel", ResManager.loadKDString("像素", "TemplateExportOperateService_17", "imc-rim-formplugin", new Object[0])},
            {"tenant_no", ResManager.loadKDString("租户编码", "TemplateExportOperateService_18", "imc-rim-formplugin", new Object[0])},
            {"original_filename", ResManager.loadKDString("文件名称", "TemplateExportOperateService_19", "imc-rim-formplugin", new Object[0])},
            {"tax_pdf_url", ResManager.loadKDString("税局源文件pdf", "TemplateExportOperateService_20", "imc-rim-formplugin", new Object[0])},
            {"tax_ofd_url", ResManager.loadKDString("税局源文件ofd", "TemplateExportOperateService_21", "imc-rim-formplugin", new Object[0])},
            {"tax_xml_url", ResManager.loadKDString("税局源文件xml", "TemplateExportOperateService_22", "imc-rim-formplugin", new Object[0])},
            {"original_type", ResManager.loadKDString("源文件类型", "TemplateExportOperateService_23", "imc-rim-formplugin", new Object[0])},
            {"file_original_state", ResManager.loadKDString("是否源文件", "TemplateExportOperateService_24", "imc-rim-formplugin", new Object[0])},
    };

    /**
     * Stores the operation type and the owning form plugin in inherited fields. operate later
     * casts the plugin to AbstractListPlugin and its view to IListView, so construction with any
     * other kind of plugin fails at that cast.
     */
    public TemplateExportOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    /**
     * Order of checks: size limit, key resolution, organisation permission, then export mode. Each
     * early exit shows a notification or writes a log and exports nothing. The count of resolved
     * keys then picks inline or download-center export.
     */
    @Override
    public void operate() {
        // 获取筛选条件
        Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
        String.valueOf(customParams.get("invoicetype"));
        String.valueOf(customParams.get("querytype"));

        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
        ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
        int size = selectCollection.size();
        // The limit defaults to 6000 when the config entry is missing. If the stored text is not
        // an integer, for example "6k", parseInt throws, only an info log is written, and maxSize
        // stays at 6000.
        String maxSizeStr = ImcConfigUtil.getValue("rim_config", "export_ticket_pool_maxsize", "6000");
        int maxSize = 6000;
        try {
            maxSize = Integer.parseInt(maxSizeStr);
        } catch (Exception e) {
            LOGGER.info("全票池模板导出发票最大数量限制设置有误，取默认值6000");
        }
        // Only a selection is checked against the limit here. When nothing is selected,
        // getInvoiceId passes maxSize to the key query as its limit instead.
        if (size > maxSize) {
            plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("单次最多导出发票:%1$s", "ExportOperateService_0", "imc-rim-formplugin", new Object[0]), maxSize));
            return;
        }
        Object[] pkList = null;
        List<QFilter> qfilters = getQFilter(customParams);
        // With no selected rows the export covers whatever the list's cached filters, org choice
        // and data permission allow. Any selection replaces the filters entirely and uses only the
        // selected primary keys.
        if (size == 0) {
            pkList = getInvoiceId(qfilters, maxSize);
        } else {
            pkList = selectCollection.getPrimaryKeyValues();
        }

        // Reached both for an empty query result and for getInvoiceId returning null, which it
        // does when the filter list is empty.
        if (pkList == null || pkList.length < 1) {
            plugin.getView().showTipNotification(ResManager.loadKDString("暂无可导出的数据。", "ExportOperateService_1", "imc-rim-formplugin", new Object[0]), 3000);
            return;
        }
        // 分批查询组织ID
        Set<Long> orgIdSet = new HashSet<>();
        // Organisation ids are gathered in slices of 2000 keys so each IN list stays bounded. For
        // example, 4500 keys query the slices [0,2000), [2000,4000) and [4000,4500). The set
        // removes repeated orgs before the permission check.
        for (int i = 0; i < pkList.length; i += BATCH_QUERY_SIZE) {
            int end = Math.min(i + BATCH_QUERY_SIZE, pkList.length);
            Object[] batchPks = Arrays.copyOfRange(pkList, i, end);
            QFilter batchFilter = new QFilter("id", "in", batchPks);
            DynamicObjectCollection orgBatch = QueryServiceHelper.query("rim_invoice", "org", new QFilter[]{batchFilter});
            for (DynamicObject obj : orgBatch) {
                orgIdSet.add(obj.getLong("org"));
            }
        }
        List<Long> orgList = new ArrayList<>(orgIdSet);
        // The pair's right side decides whether export may go ahead, and its left side carries the
        // message. On refusal the message is shown only when it is non-empty, but an operation log
        // entry is saved in every refusal.
        Pair<String, Boolean> permissionPair = checkMustAllPermission(type, orgList);
        if (!permissionPair.getRight()) {
            if (StringUtils.isNotEmpty(permissionPair.getLeft())) {
                plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
            }
            saveOperateLog(getItemName(type), permissionPair.getLeft(), null);
            return;
        }

        // 判断导出策略：是否全量导出（从配置表读取export_total）
        boolean fullExportFlag = isFullExportMode();

        // 判断导出策略：同步 or 异步
        int totalSize = pkList.length;
        // The threshold is 100 resolved keys. For example, 100 selected invoices are built inline
        // and the browser opens the file, while 101 become a download-center job followed by a
        // confirm box.
        if (totalSize <= 100) {
            // 同步导出模板Excel
            try {
                if (fullExportFlag) {
                    // 全量导出zip包（流式写入临时文件）
                    File zipFile = null;
                    try {
                        // Both builders return temp files. A null or zero-length file means no
                        // main rows were loaded, so the user sees an empty-data tip and nothing is
                        // uploaded. The finally block deletes the file on every exit, including
                        // that early return.
                        zipFile = buildFullExportZipToFile(pkList);
                        if (zipFile == null || zipFile.length() == 0) {
                            plugin.getView().showTipNotification(ResManager.loadKDString("导出数据为空", "TemplateExportOperateService_1", "imc-rim-formplugin", new Object[0]), 3000);
                            return;
                        }
                        // The download name is the form caption, an underscore, today's date as
                        // yyyy-MM-dd and a localized suffix. The .zip or .xlsx extension is added
                        // in the upload call.
                        String fileName = plugin.getView().getFormShowParameter().getCaption()
                                .concat("_").concat(DateUtils.format(new Date(), "yyyy-MM-dd"))
                                .concat(ResManager.loadKDString("_模板导出", "TemplateExportOperateService_2", "imc-rim-formplugin", new Object[0]));
                        // The input stream closes when this try-with-resources ends, before the
                        // outer finally deletes the file it reads.
                        try (InputStream in = new FileInputStream(zipFile)) {
                            String tempFileUrl = FileUploadUtils.getTempFileUrl(fileName + ".zip", in, BATCH, "rim_invoice", "4730fc9f000004ae");
                            plugin.getView().openUrl(tempFileUrl);
                        }
                    } finally {
                        if (zipFile != null) {
                            try { zipFile.delete(); } catch (Exception ignored) {}
                        }
                    }
                    // Reached only after a successful upload and openUrl; an exception or the
                    // empty-data return skips the log.
                    saveOperateLog(getItemName(type), String.format(ResManager.loadKDString("导出发票%1$s条", "TemplateExportOperateService_27", "imc-rim-formplugin", new Object[0]), pkList.length), null);
                } else {
                    // 纯数据Excel导出（流式写入）
                    File excelFile = null;
                    try {
                        // Same flow as the zip branch, but with the plain workbook file and an
                        // .xlsx download name.
                        excelFile = buildTemplateWorkbookToFile(pkList);
                        if (excelFile == null || excelFile.length() == 0) {
                            plugin.getView().showTipNotification(ResManager.loadKDString("导出数据为空", "TemplateExportOperateService_1", "imc-rim-formplugin", new Object[0]), 3000);
                            return;
                        }
                        String fileName = plugin.getView().getFormShowParameter().getCaption()
                                .concat("_").concat(DateUtils.format(new Date(), "yyyy-MM-dd"))
                                .concat(ResManager.loadKDString("_模板导出", "TemplateExportOperateService_2", "imc-rim-formplugin", new Object[0]));
                        try (InputStream in = new FileInputStream(excelFile)) {
                            String tempFileUrl = FileUploadUtils.getTempFileUrl(fileName + ".xlsx", in, BATCH, "rim_invoice", "4730fc9f000004ae");
                            plugin.getView().openUrl(tempFileUrl);
                        }
                    } finally {
                        if (excelFile != null) {
                            try { excelFile.delete(); } catch (Exception ignored) {}
                        }
                    }
                    saveOperateLog(getItemName(type), String.format(ResManager.loadKDString("导出发票%1$s条", "TemplateExportOperateService_27", "imc-rim-formplugin", new Object[0]), pkList.length), null);
                }
            } catch (IOException e) {
                // Only IOExceptions raised while reading the temp files are wrapped here, as error
                // 0030. KDBizException thrown by the builders passes through this catch unchanged.
                throw new KDBizException(e, new ErrorCode("0030", ResManager.loadKDString("生成Excel失败。", "ExportOperateService_2", "imc-rim-formplugin", new Object[0])));
            }
        } else {
            // 异步导出到下载中心
            dispatchToDownloadCenter(pkList, fullExportFlag);
            // Logging and the confirm box follow right after the job is queued. The background
            // task may still be running, and a later failure is recorded only on the
            // download-center record.
            saveOperateLog(getItemName(type), String.format(ResManager.loadKDString("导出发票%1$s条（异步）", "TemplateExportOperateService_28", "imc-rim-formplugin", new Object[0]), pkList.length), null);
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "ExportOperateService_3", "imc-rim-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("立刻前往", "ExportOperateService_4", "imc-rim-formplugin", new Object[0]));
            // The listener is keyed by type, and confirmCallBack handles the result. The button
            // shown under the Yes result opens the download center.
            plugin.getView().showConfirm(ResManager.loadKDString("发票数据导出处理中，由于数据量较大，您可以前往下载中心查看进度", "ExportOperateService_5", "imc-rim-formplugin", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(type), btnNameMaps);
        }
    }

    /**
     * 将模板Excel写入到指定输出流
     * <p>
     * 从模板文件读取sheet结构，分批从数据库查询数据后逐行写入。
     * 使用SXSSFWorkbook（流式Excel），内存中只保留窗口大小的行。
     *
     * @param pkList         发票主键列表
     * @param targetOut      目标输出流
     * @return true表示写入成功，false表示数据为空
     */
    private boolean writeTemplateWorkbook(Object[] pkList, OutputStream targetOut) {
        // The start time feeds only the final duration log.
        long start = System.currentTimeMillis();

        // 1. 批量查询主表数据
        DynamicObject[] mainCollection = batchLoadMainData(pkList);
        // This is the only place that returns false. Later stages that match no invoice to a sheet
        // still produce a workbook with headers, so callers treat false alone as "no data".
        if (ArrayUtils.isEmpty(mainCollection)) {
            LOGGER.warn("模板导出：主表查询结果为空");
            return false;
        }

        // 2. 按invoice_type分组主表数据
        Map<Long, List<DynamicObject>> typeGroupMap = new LinkedHashMap<>();
        // LinkedHashMap keeps groups in order of first appearance, and each list keeps the order
        // batchLoadMainData returned. Rows in a sheet therefore follow that load order.
        for (DynamicObject mainObj : mainCollection) {
            Long invType = mainObj.getLong("invoice_type.id");
            typeGroupMap.computeIfAbsent(invType, k -> new ArrayList<>()).add(mainObj);
        }
        LOGGER.info("模板导出：共{}条发票，分为{}种类型", mainCollection.length, typeGroupMap.size());

        // 3. 按invoice_type+serial_no加载子表数据
        Map<Long, Map<String, DynamicObject>> typeSubMap = new HashMap<>();
        // Makes one sub-table lookup per invoice type. The enum maps the type id to an entity.
        // Types with no entity, or mapped to rim_invoice itself, get no typeSubMap entry, so their
        // rows see subObj as null.
        for (Map.Entry<Long, List<DynamicObject>> entry : typeGroupMap.entrySet()) {
            Long invType = entry.getKey();
            List<DynamicObject> mainList = entry.getValue();
            String entity = InputInvoiceTypeEnum.getEntity(invType);
            if (StringUtils.isEmpty(entity) || "rim_invoice".equals(entity)) {
                continue;
            }
            List<String> serialNos = mainList.stream()
                    .map(m -> m.getString("serial_no"))
                    .collect(Collectors.toList());
            // A failure while loading one type's sub-table is logged and skipped, so other types
            // still export. Rows of that type then fall back to main and file values only.
            try {
                DynamicObject[] subObjects = batchLoadSubData(entity, serialNos);
                Map<String, DynamicObject> subMap = new HashMap<>();
                if (subObjects != null) {
                    for (DynamicObject subObj : subObjects) {
                        // Keyed by serial_no; if two sub rows share a serial number, the later one
                        // replaces the earlier.
                        subMap.put(subObj.getString("serial_no"), subObj);
                    }
                }
                typeSubMap.put(invType, subMap);
            } catch (Exception e) {
                LOGGER.error("模板导出：加载子表[{}]数据异常", entity, e);
            }
        }

        // 4. 批量加载文件表数据
        List<String> allSerialNos = new ArrayList<>(mainCollection.length);
        // Serial numbers from every main row, across all types, drive a single batched lookup of
        // file rows.
        for (DynamicObject mainObj : mainCollection) {
            allSerialNos.add(mainObj.getString("serial_no"));
        }
        Map<String, DynamicObject> fileMap = new HashMap<>();
        if (!allSerialNos.isEmpty()) {
            try {
                DynamicObject[] fileObjects = batchLoadFileData(allSerialNos);
                if (fileObjects != null) {
                    for (DynamicObject fileObj : fileObjects) {
                        // Each URL field is replaced in place with its decoded real path, so
                        // exported cells show the decoded form. The objects are then indexed by
                        // serial_no, one file row per invoice, with a later duplicate replacing an
                        // earlier one.
                        fileObj.set("pdf_url", FileUtils.getDecodeRealPath(fileObj.getString("pdf_url")));
                        fileObj.set("ofd_url", FileUtils.getDecodeRealPath(fileObj.getString("ofd_url")));
                        fileObj.set("image_url", FileUtils.getDecodeRealPath(fileObj.getString("image_url")));
                        fileObj.set("xml_url", FileUtils.getDecodeRealPath(fileObj.getString("xml_url")));
                        fileObj.set("snapshot_url", FileUtils.getDecodeRealPath(fileObj.getString("snapshot_url")));
                        fileObj.set("icon_url", FileUtils.getDecodeRealPath(fileObj.getString("icon_url")));
                        fileObj.set("tax_pdf_url", FileUtils.getDecodeRealPath(fileObj.getString("tax_pdf_url")));
                        fileObj.set("tax_ofd_url", FileUtils.getDecodeRealPath(fileObj.getString("tax_ofd_url")));
                        fileObj.set("tax_xml_url", FileUtils.getDecodeRealPath(fileObj.getString("tax_xml_url")));
                        fileMap.put(fileObj.getString("serial_no"), fileObj);
                    }
                }
            } catch (Exception e) {
                // A file-table failure is only logged. The workbook is still written, with every
                // file column empty.
                LOGGER.error("模板导出：加载发票文件表数据异常", e);
            }
        }
        // 5. 加载模板文件并创建目标Workbook（流式写入）
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        File tempFile = null;
        Workbook templateWb = null;
        SXSSFWorkbook newWb = null;
        try {
            // 将模板从classpath复制到临时文件，再从文件创建Workbook
            try (InputStream templateStream = classLoader.getResourceAsStream("templates/全票池引入模板.xlsx")) {
                if (templateStream == null) {
                    // A missing template resource raises KDBizException, which the first catch
                    // below rethrows as is instead of wrapping it as error 0031.
                    throw new KDBizException(new ErrorCode("0030", ResManager.loadKDString("找不到导出模板文件", "TemplateExportOperateService_3", "imc-rim-formplugin", new Object[0])));
                }
                // The bundled template is copied to a temp file and the workbook is opened from
                // that file. The finally block closes the template workbook before deleting this
                // file, and that order must be kept.
                tempFile = File.createTempFile("template_export_", ".xlsx");
                try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = templateStream.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                }
            }
            // 从临时文件创建Workbook，用于读取模板结构
            templateWb = WorkbookFactory.create(tempFile);
            // 解析模板结构（识别所有schema行并构建sheet定义列表）
            List<SheetTemplate> templates = parseTemplateStructure(templateWb);

            // 使用SXSSFWorkbook流式写入，内存窗口大小1000行
            newWb = new SXSSFWorkbook(1000);
            // 复制模板的第一个sheet（在所有业务sheet之前）
            copySheetHeader(templateWb.getSheetAt(0), newWb, templateWb.getSheetName(0), -1);
            // 遍历模板中的所有schema sheet，逐个写入数据
            for (SheetTemplate st : templates) {
                // Sheets are created in template order after the copied first sheet. Every schema
                // sheet gets its header rows even when no invoice matches it.
                Sheet newSheet = newWb.createSheet(st.sheetName);

                // 复制模板的前4行表头
                Sheet templateSheet = templateWb.getSheetAt(st.sheetIndex);
                // Header rows are written before any data row because SXSSF sheets are filled in
                // increasing row order. DATA_START_ROW keeps rows 0 to 3 for them.
                copyHeaderRows(templateSheet, newSheet, st.fieldNames.size());

                // 查找匹配该模板条目的主表数据列表
                List<DynamicObject> mainList = findMainListForSheet(st, typeGroupMap);
                if (CollectionUtils.isEmpty(mainList)) {
                    continue;
                }

                // Row numbers are zero-based, so data starts at the fifth spreadsheet row.
                int rowIndex = DATA_START_ROW;
                // Each invoice yields one row per item when its sub object has a non-empty items
                // collection, and one row otherwise. For example, an invoice with 3 items fills
                // rows 4, 5 and 6, each repeating the invoice-level columns, and the next invoice
                // starts at row 7.
                for (DynamicObject mainObj : mainList) {
                    Long invType = mainObj.getLong("invoice_type.id");
                    String serialNo = mainObj.getString("serial_no");
                    Map<String, DynamicObject> subMap = typeSubMap.get(invType);
                    DynamicObject subObj = subMap != null ? subMap.get(serialNo) : null;
                    DynamicObject fileObj = fileMap.get(serialNo);

                    // 检查是否有明细数据
                    DynamicObjectCollection items = null;
                    if (subObj != null) {
                        // getDynamicObjectCollection throws when the sub entity defines no items
                        // property. The exception is swallowed, items stays null, and the invoice
                        // becomes a single row.
                        try {
                            items = subObj.getDynamicObjectCollection("items");
                        } catch (Exception e) {
                            // 没有items属性
                        }
                    }

                    if (items != null && !items.isEmpty()) {
                        for (DynamicObject itemObj : items) {
                            Row dataRow = newSheet.createRow(rowIndex++);
                            writeRowData(dataRow, st.fieldNames, mainObj, subObj, itemObj, fileObj);
                        }
                    } else {
                        Row dataRow = newSheet.createRow(rowIndex++);
                        writeRowData(dataRow, st.fieldNames, mainObj, subObj, null, fileObj);
                    }
                }

                // rowIndex minus DATA_START_ROW is the number of data rows written. Sheets skipped
                // by the empty-list check above never reach this log.
                LOGGER.info("模板导出：sheet[{}]写入{}行数据", st.sheetName, rowIndex - DATA_START_ROW);
            }

            // 将结果写入目标流
            newWb.write(targetOut);
            // Only flushes; the stream belongs to the caller, whose try-with-resources closes it.
            // dispose removes SXSSF's own temp files, and the finally block still closes the
            // workbook.
            targetOut.flush();
            // 流式写入完成后需dispose，删除SXSSFWorkbook的临时文件
            newWb.dispose();

            LOGGER.info("模板导出：生成Excel成功，耗时{}ms", System.currentTimeMillis() - start);
            return true;
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error("模板导出异常", e);
            throw new KDBizException(e, new ErrorCode("0031", ResManager.loadKDString("生成Excel错误", "TemplateExportOperateService_4", "imc-rim-formplugin", new Object[0])));
        } finally {
            // Cleanup runs in order: streaming workbook, template workbook, then the template temp
            // file. Each step swallows its own failure so the later steps still run.
            if (newWb != null) {
                try { newWb.close(); } catch (Exception ignored) {}
            }
            if (templateWb != null) {
                try { templateWb.close(); } catch (Exception ignored) {}
            }
            if (tempFile != null) {
                try { tempFile.delete(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * 将发票数据写入模板格式的Excel字节数组（内存模式，供zip包构建使用）
     * <p>
     * 底层委托给writeTemplateWorkbook(pkList, OutputStream)，通过ByteArrayOutputStream收集结果。
     *
     * @param pkList 发票主键列表
     * @return Excel文件字节数组，数据为空时返回null
     */
    public byte[] buildTemplateWorkbook(Object[] pkList) {
        // Returns null, not an empty array, when writeTemplateWorkbook finds no main rows. Closing
        // a ByteArrayOutputStream has no effect, so the IOException branch covers only write
        // errors raised while building.
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            boolean hasData = writeTemplateWorkbook(pkList, os);
            if (!hasData) {
                return null;
            }
            return os.toByteArray();
        } catch (KDBizException e) {
            throw e;
        } catch (IOException e) {
            LOGGER.error("模板导出异常", e);
            throw new KDBizException(e, new ErrorCode("0031", ResManager.loadKDString("生成Excel错误", "TemplateExportOperateService_4", "imc-rim-formplugin", new Object[0])));
        }
    }

    /**
     * 将发票数据流式写入临时文件（文件模式，供全量导出zip包使用）
     * <p>
     * 直接将Excel写入临时文件，避免ByteArrayOutputStream + toByteArray()的双重内存占用。
     *
     * @param pkList 发票主键列表
     * @return Excel临时文件，数据为空时返回null。调用方需负责删除临时文件。
     */
    public File buildTemplateWorkbookToFile(Object[] pkList) {
        // success becomes true only after the streams close without error. Any other exit lets the
        // finally delete the empty or partial file, including the no-data return inside the
        // try-with-resources.
        File excelFile = null;
        boolean success = false;
        try {
            excelFile = File.createTempFile("template_export_data_", ".xlsx");
            try (FileOutputStream fos = new FileOutputStream(excelFile);
                 BufferedOutputStream bos = new BufferedOutputStream(fos)) {
                // The buffered stream is closed before the file stream, so its buffer is flushed
                // to disk before the file is returned.
                boolean hasData = writeTemplateWorkbook(pkList, bos);
                if (!hasData) {
                    return null;
                }
            }
            success = true;
            return excelFile;
        } catch (KDBizException e) {
            throw e;
        } catch (IOException e) {
            LOGGER.error("模板导出落盘异常", e);
            throw new KDBizException(e, new ErrorCode("0031", ResManager.loadKDString("生成Excel错误", "TemplateExportOperateService_4", "imc-rim-formplugin", new Object[0])));
        } finally {
            if (!success && excelFile != null) {
                try { excelFile.delete(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * 解析模板结构，识别所有schema行
     * <p>
     * 遍历模板中的每个sheet，检查第一行单元格0是否包含schema信息
     * （以#分隔，第二段为entity，第三段为invoiceTypeCode），
     * 将匹配的sheet名称和字段定义提取为SheetTemplate对象列表。
     * invoiceTypeCode为"demo"的sheet不加入列表。
     *
     * @param templateWb 模板Workbook对象
     * @return SheetTemplate对象列表，按sheet顺序排列
     */
    private List<SheetTemplate> parseTemplateStructure(Workbook templateWb) {
        List<SheetTemplate> templates = new ArrayList<>();
        int sheetCount = templateWb.getNumberOfSheets();

        // Every sheet is tested, including the first. A sheet qualifies only if cell A1 holds at
        // least three parts separated by #. For example, "x#rim_invoice#special" gives entityName
        // rim_invoice and code special. "x#rim_invoice" has too few parts and is skipped, as is
        // any sheet whose third part is "demo".
        for (int i = 0; i < sheetCount; i++) {
            Sheet sheet = templateWb.getSheetAt(i);
            Row firstRow = sheet.getRow(0);
            if (firstRow == null || firstRow.getCell(0) == null) {
                continue;
            }
            String headerStr = getCellStringValue(firstRow.getCell(0));
            if (StringUtils.isEmpty(headerStr)) {
                continue;
            }
            String[] parts = headerStr.split("#");
            if (parts.length < 3) {
                continue;
            }
            // 跳过demo示例sheet（invoiceTypeCode为"demo"）
            if ("demo".equals(parts[2].trim())) {
                continue;
            }

            SheetTemplate st = new SheetTemplate();
            st.sheetIndex = i;
            st.sheetName = sheet.getSheetName();
            st.entityName = parts[1].trim();
            st.invoiceTypeCode = parts[2].trim();

            // The column count comes from getLastCellNum of the field-key row, which is one past
            // the last cell index. Blank cells inside that range become empty names, and
            // writeRowData leaves those columns empty.
            Row fieldRow = sheet.getRow(FIELD_NAME_ROW);
            if (fieldRow != null) {
                int lastCell = fieldRow.getLastCellNum();
                st.fieldNames = new ArrayList<>(lastCell);
                for (int j = 0; j < lastCell; j++) {
                    String fieldName = getCellStringValue(fieldRow.getCell(j));
                    st.fieldNames.add(fieldName != null ? fieldName.trim() : "");
                }
            } else {
                // Without a field-key row the sheet carries only the appended file columns,
                // starting at column 0. This matches copyHeaderRows, which then uses a template
                // column count of 0.
                st.fieldNames = new ArrayList<>(EXTRA_FILE_FIELDS.length);
            }

            // 追加文件字段
            for (String[] extraField : EXTRA_FILE_FIELDS) {
                st.fieldNames.add(extraField[0]);
            }
            templates.add(st);
            LOGGER.info("模板导出：解析sheet[{}], entity={}, typeCode={}, 字段数={}",
                    st.sheetName, st.entityName, st.invoiceTypeCode, st.fieldNames.size());
        }
        return templates;
    }

    /**
     * 查找匹配模板条目的主表数据列表
     * <p>
     * 普通发票（entity="rim_invoice"）或特殊类型（invoiceTypeCode="special"）匹配所有普通VAT类型（按枚举识别），
     * 其他业务类型按invoiceTypeCode精确匹配
     *
     * @param st           sheet模板定义
     * @param typeGroupMap 按invoice_type分组的主表数据
     * @return 匹配的主表数据列表
     */
    private List<DynamicObject> findMainListForSheet(SheetTemplate st,
                                                      Map<Long, List<DynamicObject>> typeGroupMap) {
        List<DynamicObject> result = new ArrayList<>();
        // Any sheet whose entity is rim_invoice or whose code is "special" gets every VAT type
        // group the enum lists, in the enum's order. If several sheets match this branch, each
        // receives the same invoices.
        if ("rim_invoice".equals(st.entityName) || "special".equals(st.invoiceTypeCode)) {
            // 普通VAT发票：通过枚举识别所有普通VAT类型
            Long[] vatTypes = InputInvoiceTypeEnum.getExcelVatTypes();
            for (Long vatType : vatTypes) {
                List<DynamicObject> list = typeGroupMap.get(vatType);
                if (list != null) {
                    result.addAll(list);
                }
            }
        } else {
            // 具体业务类型：按invoiceTypeCode精确匹配
            try {
                // Other codes must be the numeric invoice_type id; for example, code "12" selects
                // the group under key 12L. A non-numeric code only logs a warning and gives an
                // empty list, so that sheet keeps just its header rows.
                Long typeCode = Long.parseLong(st.invoiceTypeCode);
                List<DynamicObject> list = typeGroupMap.get(typeCode);
                if (list != null) {
                    result.addAll(list);
                }
            } catch (NumberFormatException e) {
                LOGGER.warn("模板导出：sheet[{}]的invoiceTypeCode[{}]无法识别，跳过",
                        st.sheetName, st.invoiceTypeCode);
            }
        }
        return result;
    }

    /**
     * 将一行数据写入Excel行，根据字段标识从主表/子表/明细/文件表取值
     */
    private void writeRowData(Row row, List<String> fieldNames,
                               DynamicObject mainObj, DynamicObject subObj,
                               DynamicObject itemObj, DynamicObject fileObj) {
        // The column index equals the position in fieldNames, so each value sits under the key
        // copyHeaderRows wrote at that column. A blank key creates no cell, and a null value
        // becomes an empty string.
        for (int col = 0; col < fieldNames.size(); col++) {
            String fieldName = fieldNames.get(col);
            if (StringUtils.isEmpty(fieldName)) {
                continue;
            }
            String value = getFieldValue(fieldName, mainObj, subObj, itemObj, fileObj);
            Cell cell = row.createCell(col);
            cell.setCellValue(value != null ? value : "");
        }
    }

    /**
     * 根据字段标识从数据库行对象中获取字段值
     * <p>
     * 优先从主表取值，主表无值则从子表取，子表无值则从明细取，
     * 均无值则从文件表取值。
     * 特殊字段（组织编码、收票人、文件原状态等）单独处理，
     * 其余字段根据枚举含义转换为中文文本。
     *
     * @param fieldName 字段标识（数据库列名）
     * @param mainObj   主表数据对象
     * @param subObj    子表数据对象
     * @param itemObj   明细数据对象
     * @param fileObj   文件表数据对象
     * @return 字段值字符串（枚举值转换为中文文本）
     */
    private String getFieldValue(String fieldName, DynamicObject mainObj,
                                  DynamicObject subObj, DynamicObject itemObj,
                                  DynamicObject fileObj) {
        // 特殊字段：需要从关联对象中取值
        if ("org.number".equals(fieldName)) {
            // These keys are read only from the main object, so a sub or item property with the
            // same path is never used. The receiver column shows the referenced object's name, not
            // the object itself.
            return tryGetValue(mainObj, "org.number");
        }
        if ("tax_org.number".equals(fieldName)) {
            return tryGetValue(mainObj, "tax_org.number");
        }
        if ("receiver".equals(fieldName)) {
            return tryGetValue(mainObj, "receiver.name");
        }
        // This column reads original_state from the file row, not the main row, and maps it with
        // its own table. When no value is found it gives an empty string.
        if ("file_original_state".equals(fieldName)) {
            String value = tryGetValue(fileObj, "original_state");
            if (value != null) {
                return convertFileOriginalState(value);
            }
            return "";
        }

        // 普通字段：按主表 → 子表 → 明细 → 文件表查找
        String value;
        // The first non-null value wins, in the order main, sub, item, file. For example, a key
        // present on both the main row and an item row always shows the main value, even on item
        // rows. Every hit goes through convertFieldValue, so a code maps the same way whichever
        // object supplied it.
        value = tryGetValue(mainObj, fieldName);
        if (value != null) {
            return convertFieldValue(fieldName, value);
        }
        value = tryGetValue(subObj, fieldName);
        if (value != null) {
            return convertFieldValue(fieldName, value);
        }
        value = tryGetValue(itemObj, fieldName);
        if (value != null) {
            return convertFieldValue(fieldName, value);
        }
        value = tryGetValue(fileObj, fieldName);
        if (value != null) {
            return convertFieldValue(fieldName, value);
        }

        return "";
    }

    /**
     * 尝试从DynamicObject中按字段名取值，日期类型按字段格式化
     *
     * @param obj       DynamicObject对象
     * @param fieldName 字段标识
     * @return 取到值则返回字符串，对象或字段不存在返回null
     */
    private String tryGetValue(DynamicObject obj, String fieldName) {
        // Null means "not found here, try the next object". It is returned for a null object, a
        // blank key, a null value, or any exception from get, which covers properties the entity
        // does not define.
        if (obj == null || StringUtils.isEmpty(fieldName)) {
            return null;
        }
        try {
            Object val = obj.get(fieldName);
            if (val == null) {
                return null;
            }
            // Dates are formatted according to the field key, so their text never comes from
            // Date.toString.
            if (val instanceof Date) {
                // 日期格式输出规范
                return formatDateByField(fieldName, (Date) val);
            }
            return val.toString();
        } catch (Exception e) {
            // 字段不存在于该对象中
            return null;
        }
    }

    /**
     * 格式化日期类型字段值
     */
    private String formatDateByField(String fieldName, Date date) {
        if (date == null) {
            return "";
        }
        // account_date/deduction_period/tax_period 为月格式（yyyyMM）
        if ("account_date".equals(fieldName) || "deduction_period".equals(fieldName)
                || "tax_period".equals(fieldName)) {
            // Period keys produce six digits, year then month, with no separator.
            return DateUtils.format(date, "yyyyMM");
        }
        // 时间字段为日期+时间格式（yyyy-MM-dd HH:mm:ss）
        if ("original_time".equals(fieldName) || "create_time".equals(fieldName)
                || "update_time".equals(fieldName)) {
            return DateUtils.format(date, "yyyy-MM-dd HH:mm:ss");
        }
        // 其余日期字段默认为日期格式（yyyyMMdd）
        return DateUtils.format(date, "yyyyMMdd");
    }

    /**
     * 将枚举类型字段值转换为中文文本
     */
    private String convertFieldValue(String fieldName, String value) {
        // Empty strings come back untouched, and keys not listed in the switch return the raw
        // value. file_original_state never arrives here because getFieldValue handles it first.
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        switch (fieldName) {
            case "expense_status":
                return convertExpenseStatus(value);
            case "invoice_status":
                return convertInvoiceStatus(value);
            case "original_state":
                return convertOriginalState(value);
            case "special_type_mark":
                return convertSpecialTypeMark(value);
            case "deduction_flag":
                return convertDeductionFlag(value);
            case "deduction_purpose":
                return convertDeductionPurpose(value);
            case "not_deductible_type":
                return convertNotDeductibleType(value);
            case "authenticate_flag":
                return convertAuthenticateFlag(value);
            case "transport_deduction":
                return convertTransportDeduction(value);
            case "invoice_risk_level":
                return convertInvoiceRiskLevel(value);
            case "invoice_source":
                return convertInvoiceSource(value);
            case "original_type":
                return convertOriginalType(value);
            default:
                return value;
        }
    }

    /**
     * 报销状态文本转换
     */
    private String convertExpenseStatus(String value) {
        // Codes not listed, for example "45", come back unchanged rather than blank.
        switch (value) {
            case "1":
                return "未报销";
            case "30":
                return "审核中";
            case "60":
                return "已报销";
            case "65":
                return "已入账";
            default:
                return value;
        }
    }

    /**
     * 发票状态文本转换，未知值按正常处理
     */
    private String convertInvoiceStatus(String value) {
        switch (value) {
            case "0":
                return "正常";
            case "1":
                return "失控";
            case "2":
                return "作废";
            case "3":
                return "红冲";
            case "4":
                return "异常";
            case "7":
                return "部分红冲";
            case "8":
                return "全额红冲";
            default:
                return ResManager.loadKDString("正常", "TemplateExportOperateService_5", "imc-rim-formplugin", new Object[0]);
        }
    }

    /**
     * 签收状态文本转换
     */
    private String convertOriginalState(String value) {
        switch (value) {
            case "0":
                return "未签收";
            case "1":
                return "已签收";
            default:
                return value;
        }
    }

    /**
     * 特殊类型标识文本转换（对应枚举：SpecialTypeMarkEnum）
     */
    private static final Map<String, String> SPECIAL_TYPE_MARK_MAP = new HashMap<>();
    static {
        // Filled once when the class is initialised. If two enum constants share a code, the later
        // one in values() order wins. A code the map lacks falls back to the raw value in
        // convertSpecialTypeMark.
        for (SpecialTypeMarkEnum e : SpecialTypeMarkEnum.values()) {
            SPECIAL_TYPE_MARK_MAP.put(e.getCode(), e.getName());
        }
    }

    private String convertSpecialTypeMark(String value) {
        String name = SPECIAL_TYPE_MARK_MAP.get(value);
        return name != null ? name : value;
    }

    /**
     * 是否可抵扣文本转换
     */
    private String convertDeductionFlag(String value) {
        switch (value) {
            case "1":
                return "可抵扣";
            case "0":
                return "不可抵扣";
            default:
                return value;
        }
    }

    /**
     * 抵扣用途文本转换
     */
    private String convertDeductionPurpose(String value) {
        switch (value) {
            case "1":
                return "抵扣";
            case "2":
                return "不抵扣";
            case "3":
                return "退税";
            default:
                return value;
        }
    }

    /**
     * 不可抵扣原因文本转换
     */
    private String convertNotDeductibleType(String value) {
        switch (value) {
            case "1":
                return "用于非应税项目";
            case "2":
                return "用于免税项目";
            case "3":
                return "用于集体福利或者个人消费";
            case "4":
                return "遭受非正常损失";
            case "5":
                return "其他";
            default:
                return value;
        }
    }

    /**
     * 勾选认证状态文本转换
     */
    private String convertAuthenticateFlag(String value) {
        switch (value) {
            case "0":
                return "未勾选";
            case "1":
                return "勾选";
            case "2":
                return "勾选认证";
            case "3":
                return "扫描认证";
            case "4":
                return "预抵扣";
            case "5":
                return "勾选中";
            default:
                return value;
        }
    }

    /**
     * 运输抵扣状态文本转换
     */
    private String convertTransportDeduction(String value) {
        switch (value) {
            case "0":
                return "未抵扣";
            case "1":
                return "已抵扣";
            case "2":
                return "预抵扣";
            default:
                return value;
        }
    }

    /**
     * 发票风险级别文本转换
     */
    private String convertInvoiceRiskLevel(String value) {
        switch (value) {
            case "0":
                return "无";
            case "1":
                return "正常";
            case "2":
                return "疑点发票";
            case "3":
                return "异常凭证";
            default:
                return value;
        }
    }

    /**
     * 发票来源文本转换
     */
    private String convertInvoiceSource(String value) {
        switch (value) {
            case "0":
                return "无";
            case "1":
                return "增值税发票管理系统";
            case "2":
                return "电子发票服务平台";
            default:
                return value;
        }
    }

    /**
     * 发票原文件类型文本转换
     */
    private String convertOriginalType(String value) {
        switch (value) {
            case "1":
                return "pdf";
            case "2":
                return "图片";
            case "3":
                return "影像文件";
            case "4":
                return "ofd";
            case "9":
                return "xml";
            default:
                return value;
        }
    }

    /**
     * 发票文件原状态文本转换
     */
    private String convertFileOriginalState(String value) {
        // This is a separate code table from convertOriginalState, which serves the key
        // original_state in the main, sub, item and file lookup. For example, "1" reads as source
        // file here but as signed there.
        switch (value) {
            case "0": return "非源文件";
            case "1": return "源文件";
            case "2": return "底账图片";
            case "3": return "excel引入";
            default: return value;
        }
    }

    /**
     * 复制模板的前4行表头
     * <p>
     * 1. 复制模板前4行中字段列范围内的单元格值，并按首行复制列宽
     * 2. 字段标识行 = 模板字段定义 + 文件字段名
     * 3. 中文名称行 = 模板中文标注 + 文件字段中文标题
     * 4. 复制模板中起始于前4行的合并单元格区域
     *
     * @param sourceSheet 模板sheet
     * @param targetSheet 目标sheet
     * @param colCount    字段列数
     */
    private void copyHeaderRows(Sheet sourceSheet, Sheet targetSheet, int colCount) {
        // 获取模板中字段标识行的列数
        Row templateFieldRow = sourceSheet.getRow(FIELD_NAME_ROW);
        // Computed the same way as the field-name count in parseTemplateStructure. The appended
        // file headers therefore start at exactly the column where writeRowData places the first
        // file value.
        int templateColCount = templateFieldRow != null ? (int) templateFieldRow.getLastCellNum() : 0;

        // 处理前4行表头
        for (int rowIdx = 0; rowIdx < DATA_START_ROW; rowIdx++) {
            Row sourceRow = sourceSheet.getRow(rowIdx);
            // All four header rows are created even when the template row is missing. This keeps
            // SXSSF row numbers in order before data starts at row 4.
            Row targetRow = targetSheet.createRow(rowIdx);

            // A missing template row 2 or 3 still receives the file-field keys or titles, starting
            // at templateColCount.
            if (sourceRow == null) {
                // 模板中该行为空，但仍需添加文件字段（字段标识行和中文名称行）
                if (rowIdx == FIELD_NAME_ROW) {
                    for (int k = 0; k < EXTRA_FILE_FIELDS.length; k++) {
                        targetRow.createCell(templateColCount + k).setCellValue(EXTRA_FILE_FIELDS[k][0]);
                    }
                } else if (rowIdx == CHINESE_NAME_ROW) {
                    for (int k = 0; k < EXTRA_FILE_FIELDS.length; k++) {
                        targetRow.createCell(templateColCount + k).setCellValue(EXTRA_FILE_FIELDS[k][1]);
                    }
                }
                continue;
            }

            // 复制模板行中字段列范围内的单元格
            for (int colIdx = 0; colIdx < templateColCount; colIdx++) {
                Cell sourceCell = sourceRow.getCell(colIdx);
                Cell targetCell = targetRow.createCell(colIdx);

                if (sourceCell != null) {
                    targetCell.setCellValue(getCellStringValue(sourceCell));
                }
                // Column widths are set once, while copying row 0, and only for template columns.
                // Appended file columns keep the default width.
                if (rowIdx == 0) {
                    // 标题行：复制列宽
                    targetSheet.setColumnWidth(colIdx, sourceSheet.getColumnWidth(colIdx));
                }
            }

            // 在字段标识行追加文件字段名
            if (rowIdx == FIELD_NAME_ROW) {
                for (int k = 0; k < EXTRA_FILE_FIELDS.length; k++) {
                    targetRow.createCell(templateColCount + k).setCellValue(EXTRA_FILE_FIELDS[k][0]);
                }
            }
            // 在中文名称行追加文件字段中文标题
            if (rowIdx == CHINESE_NAME_ROW) {
                for (int k = 0; k < EXTRA_FILE_FIELDS.length; k++) {
                    targetRow.createCell(templateColCount + k).setCellValue(EXTRA_FILE_FIELDS[k][1]);
                }
            }
        }

        // 复制合并单元格（仅复制前4行范围内的合并区域）
        for (int i = 0; i < sourceSheet.getNumMergedRegions(); i++) {
            CellRangeAddress mergedRegion = sourceSheet.getMergedRegion(i);
            // Regions whose first row is above row 4 are reused unchanged, even when they extend
            // past the copied width.
            if (mergedRegion.getFirstRow() < DATA_START_ROW) {
                targetSheet.addMergedRegion(mergedRegion);
            }
        }
    }

    /**
     * 在目标Workbook中新建sheet并复制源sheet的行（rowLimit不大于0时复制全部行）
     */
    private void copySheetHeader(Sheet sourceSheet, SXSSFWorkbook targetWb, String sheetName, int rowLimit) {
        Sheet targetSheet = targetWb.createSheet(sheetName);
        // A rowLimit of 0 or less copies every row up to getLastRowNum; for example, -1 on a
        // 10-row sheet copies rows 0 to 9, while a limit of 2 would copy rows 0 and 1. Cells are
        // copied as text, and every merged region is reused.
        int maxRow = rowLimit > 0 ? Math.min(rowLimit, sourceSheet.getLastRowNum() + 1) : sourceSheet.getLastRowNum() + 1;

        for (int rowIdx = 0; rowIdx < maxRow; rowIdx++) {
            Row sourceRow = sourceSheet.getRow(rowIdx);
            Row targetRow = targetSheet.createRow(rowIdx);
            if (sourceRow == null) {
                continue;
            }
            for (int colIdx = 0; colIdx < sourceRow.getLastCellNum(); colIdx++) {
                Cell sourceCell = sourceRow.getCell(colIdx);
                Cell targetCell = targetRow.createCell(colIdx);
                if (sourceCell != null) {
                    targetCell.setCellValue(getCellStringValue(sourceCell));
                }
            }
        }

        // 复制合并单元格
        for (int i = 0; i < sourceSheet.getNumMergedRegions(); i++) {
            CellRangeAddress mergedRegion = sourceSheet.getMergedRegion(i);
            targetSheet.addMergedRegion(mergedRegion);
        }
    }

    /**
     * 从Excel单元格读取字符串值
     */
    private String getCellStringValue(Cell cell) {
        if (cell == null) {
            return "";
        }
        CellType cellType = cell.getCellType();
        switch (cellType) {
            case STRING:
                return cell.getStringCellValue();
            // Whole numbers drop the fraction, so 12.0 becomes "12" while 12.5 stays "12.5".
            // Date-formatted numeric cells become yyyy-MM-dd text instead.
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return DateUtils.format(cell.getDateCellValue(), "yyyy-MM-dd");
                }
                double numVal = cell.getNumericCellValue();
                if (numVal == Math.floor(numVal) && !Double.isInfinite(numVal)) {
                    return String.valueOf((long) numVal);
                }
                return String.valueOf(numVal);
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            case FORMULA:
                // For formulas the cached string result is tried first. If that throws, as it does
                // for a numeric result, the cached number is used.
                try {
                    return cell.getStringCellValue();
                } catch (Exception e) {
                    return String.valueOf(cell.getNumericCellValue());
                }
            // BLANK, ERROR and any other cell type become empty strings.
            default:
                return "";
        }
    }

    /**
     * 获取当前表单上的过滤条件
     */
    private List<QFilter> getQFilter(Map<String, Object> customParams) {
        // Collects up to three kinds of filter, in order: the list's cached filters, the current
        // org selection, and the user's data permission on rim_invoice.
        List<QFilter> qfilters = new ArrayList<>(8);
        IPageCache pageCache = plugin.getPageCache();
        // The "filters" cache entry holds a JSON list of serialized QFilter strings, each restored
        // with fromSerializedString.
        String qfilterCache = pageCache.get("filters");
        if (StringUtils.isNotEmpty(qfilterCache)) {
            List<String> qfilterCacheStrList = SerializationUtils.fromJsonStringToList(qfilterCache, String.class);
            for (String filterStr : qfilterCacheStrList) {
                QFilter qFilter = QFilter.fromSerializedString(filterStr);
                qfilters.add(qFilter);
            }
        }
        String orgCache = pageCache.get("current_org_id");
        if (StringUtils.isNotEmpty(orgCache)) {
            // current_org_id holds a JSON array of ids; for example, [1,2] becomes org.id in (1,
            // 2).
            JSONArray array = JSONArray.parseArray(orgCache);
            List<Long> list = new ArrayList<>(array.size());
            for (int i = 0; i < array.size(); i++) {
                list.add(array.getLong(i));
            }
            QFilter orgQFilter = new QFilter("org.id", "in", list);
            qfilters.add(orgQFilter);
        }
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // A null permission filter adds nothing. When it is not null, the list is non-empty even
        // with no cached filters and no org selection.
        QFilter filter = PermissionServiceHelper.getDataPermission(userId, "rim", "rim_invoice");
        if (filter != null) {
            qfilters.add(filter);
        }
        return qfilters;
    }

    /**
     * 获取主表发票主键
     */
    private Object[] getInvoiceId(List<QFilter> qfilters, int maxSize) {
        // With an empty filter list no query runs and null is returned, which operate reports as
        // no data. Otherwise maxSize is passed as the query's limit.
        if (!qfilters.isEmpty()) {
            List<Object> pks = QueryServiceHelper.queryPrimaryKeys("rim_invoice", qfilters.toArray(new QFilter[0]), null, maxSize);
            return pks.toArray(new Object[0]);
        }
        return null;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only Yes opens the download center list, in a new main tab. Any other result just closes
        // the box.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("bdm_download_center");
            showParameter.setFormId("bos_list");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            plugin.getView().showForm(showParameter);
        }
    }

    /**
     * 导出策略：保存到下载中心 (bdm_download_center) 表，并触发异步上传文件
     *
     * @param pkList          发票主键列表
     * @param fullExportMode  是否全量导出（zip包），false=纯数据Excel导出
     */
    private void dispatchToDownloadCenter(Object[] pkList, boolean fullExportMode) {
        Date currentDate = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        // billno is a localized prefix followed by a yyyyMMddHHmmss timestamp. It also serves as
        // the download file name, with .zip or .xlsx added, so two requests in the same second get
        // the same name.
        String billno = ResManager.loadKDString("引入模板导出_", "TemplateExportOperateService_6", "imc-rim-formplugin", new Object[0]).concat(format.format(currentDate));
        String fileSuffix = fullExportMode ? ".zip" : ".xlsx";
        DynamicObject centerData = BusinessDataServiceHelper.newDynamicObject("bdm_download_center");
        centerData.set("applytime", currentDate);
        centerData.set("appid", "rim");
        centerData.set("source", ResManager.loadKDString("进项发票模板导出", "TemplateExportOperateService_7", "imc-rim-formplugin", new Object[0]));
        centerData.set("filename", billno.concat(fileSuffix));
        // The record starts in handlestate 1. The background task later sets 2 with a file URL on
        // success, or 3 on empty data or failure.
        centerData.set("handlestate", "1");
        centerData.set("applicant", RequestContext.get().getUserId());
        centerData.set("exp_param", "template_export");
        centerData.set("delstate", "1");
        centerData.set("file_type", "1");
        // Saved before the task starts, so the job is listed at once and the task can reload the
        // record by its primary key.
        SaveServiceHelper.save(new DynamicObject[]{centerData});
        Object centerId = centerData.getPkValue();

        // Runs the lambda on a platform thread pool, and operate returns without waiting. The
        // lambda captures pkList, centerId, billno, fileSuffix and fullExportMode.
        ThreadPools.executeOnce("TemplateExportOperate_dispatch", () -> {
            try {
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(centerId, "bdm_download_center");
                DynamicObjectCollection detailCollection = obj.getDynamicObjectCollection("invoice_detail");
                // Adds one invoice_detail row per key, storing the primary key text under
                // serial_no with deal_result 0. These rows are saved before any file is built.
                for (Object pk : pkList) {
                    DynamicObject detail = detailCollection.addNew();
                    detail.set("serial_no", String.valueOf(pk));
                    detail.set("deal_result", "0");
                }
                SaveServiceHelper.save(new DynamicObject[]{obj});

                LOGGER.info("模板导出异步任务开始，发票数量：{}，全量模式：{}", pkList.length, fullExportMode);
                if (fullExportMode) {
                    // 全量导出zip包（流式写入临时文件）
                    File zipFile = null;
                    try {
                        // On a non-empty result, the record is reloaded by centerId before the
                        // update. It then gets handlestate 2 and one file_detail row holding the
                        // uploaded URL and file name. An empty result reloads it and sets 3
                        // instead.
                        zipFile = buildFullExportZipToFile(pkList);
                        if (zipFile != null && zipFile.length() > 0) {
                            DownLoadService downLoadService = new DownLoadService();
                            String url = downLoadService.upload(billno.concat(fileSuffix), zipFile);
                            obj = BusinessDataServiceHelper.loadSingle(centerId, "bdm_download_center");
                            obj.set("handlestate", "2");
                            DynamicObjectCollection uploadDetail = obj.getDynamicObjectCollection("file_detail");
                            DynamicObject upDetail = uploadDetail.addNew();
                            upDetail.set("detail_url", url);
                            upDetail.set("detail_file_name", billno.concat(fileSuffix));
                            SaveServiceHelper.save(new DynamicObject[]{obj});
                            LOGGER.info("模板导出异步任务完成，文件已上传");
                        } else {
                            obj = BusinessDataServiceHelper.loadSingle(centerId, "bdm_download_center");
                            obj.set("handlestate", "3");
                            SaveServiceHelper.save(new DynamicObject[]{obj});
                            LOGGER.warn("模板导出异步任务完成，但数据为空");
                        }
                    } finally {
                        if (zipFile != null) {
                            try { zipFile.delete(); } catch (Exception ignored) {}
                        }
                    }
                } else {
                    // 纯数据Excel导出（流式写入临时文件）
                    File excelFile = null;
                    try {
                        // Same steps as the zip branch, applied to the plain workbook file.
                        excelFile = buildTemplateWorkbookToFile(pkList);
                        if (excelFile != null && excelFile.length() > 0) {
                            DownLoadService downLoadService = new DownLoadService();
                            String url = downLoadService.upload(billno.concat(fileSuffix), excelFile);
                            obj = BusinessDataServiceHelper.loadSingle(centerId, "bdm_download_center");
                            obj.set("handlestate", "2");
                            DynamicObjectCollection uploadDetail = obj.getDynamicObjectCollection("file_detail");
                            DynamicObject upDetail = uploadDetail.addNew();
                            upDetail.set("detail_url", url);
                            upDetail.set("detail_file_name", billno.concat(fileSuffix));
                            SaveServiceHelper.save(new DynamicObject[]{obj});
                            LOGGER.info("模板导出异步任务完成，文件已上传");
                        } else {
                            obj = BusinessDataServiceHelper.loadSingle(centerId, "bdm_download_center");
                            obj.set("handlestate", "3");
                            SaveServiceHelper.save(new DynamicObject[]{obj});
                            LOGGER.warn("模板导出异步任务完成，但数据为空");
                        }
                    } finally {
                        if (excelFile != null) {
                            try { excelFile.delete(); } catch (Exception ignored) {}
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception inside the task, including upload or builder failures, marks the
                // record handlestate 3. If even that save fails, only a second error log remains.
                LOGGER.error("模板导出异步任务异常", e);
                try {
                    DynamicObject obj = BusinessDataServiceHelper.loadSingle(centerId, "bdm_download_center");
                    obj.set("handlestate", "3");
                    SaveServiceHelper.save(new DynamicObject[]{obj});
                } catch (Exception ex) {
                    LOGGER.error("更新下载中心状态失败", ex);
                }
            }
        });
    }

    //region 内部工具方法

    /**
     * 从rim_invoice主表加载数据（按BATCH_QUERY_SIZE分批查询）
     */
    private DynamicObject[] batchLoadMainData(Object[] pkList) {
        // Loads full rim_invoice objects in slices of 2000 keys. A key with no row adds nothing,
        // so the result can be shorter than pkList.
        List<DynamicObject> allResults = new ArrayList<>();
        for (int i = 0; i < pkList.length; i += BATCH_QUERY_SIZE) {
            int end = Math.min(i + BATCH_QUERY_SIZE, pkList.length);
            Object[] batchPks = Arrays.copyOfRange(pkList, i, end);
            DynamicObject[] batch = BusinessDataServiceHelper.load(batchPks,
                    EntityMetadataCache.getDataEntityType("rim_invoice"));
            if (batch != null) {
                Collections.addAll(allResults, batch);
            }
        }
        return allResults.toArray(new DynamicObject[0]);
    }

    /**
     * Finds sub-entity rows by serial_no in slices of 2000. Each slice first fetches primary keys,
     * capped at 10000, then loads full objects with that entity's type, which brings in
     * collections such as items.
     */
    private DynamicObject[] batchLoadSubData(String entity, List<String> serialNos) {
        List<DynamicObject> allResults = new ArrayList<>();
        for (int i = 0; i < serialNos.size(); i += BATCH_QUERY_SIZE) {
            List<String> batchSerialNos = serialNos.subList(i, Math.min(i + BATCH_QUERY_SIZE, serialNos.size()));
            List<Object> pkValues = QueryServiceHelper.queryPrimaryKeys(entity,
                    new QFilter[]{new QFilter("serial_no", "in", batchSerialNos)}, null, 10000);
            DynamicObject[] batch = BusinessDataServiceHelper.load(pkValues.toArray(),
                    EntityMetadataCache.getDataEntityType(entity));
            if (batch != null) {
                Collections.addAll(allResults, batch);
            }
        }
        return allResults.toArray(new DynamicObject[0]);
    }

    /**
     * 批量查询主表数据获取serialNo列表，避免直接加载完整DynamicObject到内存
     */
    private List<String> batchQuerySerialNos(Object[] pkList) {
        // Fetches only serial_no per 2000-key slice, without loading full objects.
        // buildFullExportZipToFile needs nothing else from the main table once the workbook is
        // written.
        List<String> result = new ArrayList<>(pkList.length);
        for (int i = 0; i < pkList.length; i += BATCH_QUERY_SIZE) {
            int end = Math.min(i + BATCH_QUERY_SIZE, pkList.length);
            Object[] batchPks = Arrays.copyOfRange(pkList, i, end);
            DynamicObjectCollection coll = QueryServiceHelper.query("rim_invoice", "serial_no",
                    new QFilter[]{new QFilter("id", "in", batchPks)});
            for (DynamicObject o : coll) {
                result.add(o.getString("serial_no"));
            }
        }
        return result;
    }

    /**
     * Loads rim_invoice_file rows with every field MetadataUtil lists for that entity, matched by
     * serial_no in slices of 2000.
     */
    private DynamicObject[] batchLoadFileData(List<String> serialNos) {
        List<DynamicObject> allResults = new ArrayList<>();
        for (int i = 0; i < serialNos.size(); i += BATCH_QUERY_SIZE) {
            List<String> batchSerialNos = serialNos.subList(i, Math.min(i + BATCH_QUERY_SIZE, serialNos.size()));
            DynamicObject[] batch = BusinessDataServiceHelper.load("rim_invoice_file",
                    MetadataUtil.getFields("rim_invoice_file"),
                    new QFilter[]{new QFilter("serial_no", "in", batchSerialNos)});
            if (batch != null) {
                Collections.addAll(allResults, batch);
            }
        }
        return allResults.toArray(new DynamicObject[0]);
    }

    /**
     * 判断是否全量导出模式
     * <p>
     * 从配置表rim_config的export_total字段读取
     */
    private boolean isFullExportMode() {
        // Only the exact text "1" selects zip mode. A missing entry defaults to "0", and values
        // such as "true" or " 1" give the plain workbook.
        String exportTotal = ImcConfigUtil.getValue("rim_config", "export_total", "0");
        return "1".equals(exportTotal);
    }

    /**
     * 全量导出：生成模板Excel + 下载发票文件，打包为zip
     * <p>
     * 文件名：data.xlsx（发票数据Excel）
     * 文件夹：files/{serialNo}/{字段名}{后缀}（各发票相关文件）
     * <p>
     * 注意：此方法将整个zip加载到内存。
     * 实际导出应使用 {@link #buildFullExportZipToFile(Object[])} 流式写入文件。
     *
     * @param pkList 发票主键列表
     * @return zip文件字节数组，数据为空时返回null
     * @deprecated 整个zip加载到内存，请使用 {@link #buildFullExportZipToFile(Object[])}
     */
    @Deprecated
    public byte[] buildFullExportZip(Object[] pkList) {
        long start = System.currentTimeMillis();
        // 1. 生成模板Excel数据
        byte[] excelBytes = buildTemplateWorkbook(pkList);
        if (excelBytes == null || excelBytes.length == 0) {
            return null;
        }

        // 2. 批量加载文件表数据
        DynamicObject[] mainCollection = batchLoadMainData(pkList);
        if (ArrayUtils.isEmpty(mainCollection)) {
            return excelBytes;
        }
        List<String> allSerialNos = new ArrayList<>(mainCollection.length);
        for (DynamicObject mainObj : mainCollection) {
            allSerialNos.add(mainObj.getString("serial_no"));
        }
        DynamicObject[] fileObjects = batchLoadFileData(allSerialNos);
        Map<String, DynamicObject> fileMap = new HashMap<>();
        if (fileObjects != null) {
            for (DynamicObject fileObj : fileObjects) {
                fileMap.put(fileObj.getString("serial_no"), fileObj);
            }
        }

        // 3. 打包zip
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             ZipOutputStream zipOut = new ZipOutputStream(baos)) {

            // 写入Excel文件
            zipOut.putNextEntry(new ZipEntry("data.xlsx"));
            // data.xlsx is always the first entry, and invoice files follow under files/<serial>/.
            zipOut.write(excelBytes);
            zipOut.closeEntry();

            // 下载发票文件并写入zip
            int fileCount = 0;
            int failCount = 0;
            for (String serialNo : allSerialNos) {
                DynamicObject fileObj = fileMap.get(serialNo);
                if (fileObj == null) {
                    continue;
                }
                // In this variant, URLs are used exactly as stored in the file table and fetched
                // whole through getAttachmentByte. A null or empty download adds no entry and is
                // not counted as a failure.
                for (String urlField : URL_FIELDS) {
                    String fileUrl = fileObj.getString(urlField);
                    if (StringUtils.isEmpty(fileUrl)) {
                        continue;
                    }
                    try {
                        // 确定文件扩展名
                        String ext = FileUtils.getFileTypeByPath(fileUrl);
                        if (StringUtils.isEmpty(ext)) {
                            // 从URL字段名或URL路径推断扩展名
                            ext = guessFileExtension(urlField, fileUrl);
                        }
                        // Extensions are made to start with a dot, so both "pdf" and ".pdf" end up
                        // as ".pdf". For example, serial S1 with a pdf_url yields
                        // files/S1/pdf_url.pdf.
                        if (!ext.contains(".")) {
                            ext = "." + ext;
                        }
                        String entryName = "files/" + serialNo + "/" + urlField + ext;
                        byte[] fileBytes = FileUtils.getAttachmentByte(fileUrl);
                        if (fileBytes != null && fileBytes.length > 0) {
                            zipOut.putNextEntry(new ZipEntry(entryName));
                            zipOut.write(fileBytes);
                            zipOut.closeEntry();
                            fileCount++;
                        }
                    } catch (Exception e) {
                        // A failed file is counted and logged, and the loop moves on to the next
                        // URL field.
                        failCount++;
                        LOGGER.warn("全量导出：下载文件失败，serialNo={}, urlField={}", serialNo, urlField, e);
                    }
                }
            }
            zipOut.finish();
            LOGGER.info("全量导出完成，发票{}张，文件{}个，失败{}个，耗时{}ms",
                    allSerialNos.size(), fileCount, failCount, System.currentTimeMillis() - start);
            return baos.toByteArray();
        } catch (IOException e) {
            LOGGER.error("全量导出打zip包异常", e);
            throw new KDBizException(e, new ErrorCode("0032", ResManager.loadKDString("生成zip文件失败", "TemplateExportOperateService_26", "imc-rim-formplugin", new Object[0])));
        }
    }

    /**
     * 全量导出：生成模板Excel + 下载发票文件，打包为zip（流式写入文件）
     * <p>
     * 文件名：data.xlsx（发票数据Excel）
     * 文件夹：files/{serialNo}/{字段名}{后缀}（各发票相关文件）
     * <p>
     * 与 {@link #buildFullExportZip(Object[])} 功能相同，区别在于本方法将zip直接写入临时文件，
     * 不将整个zip加载到内存。文件数据通过分块读写流转发，
     * 内存占用为固定缓冲大小（8KB）。
     *
     * @param pkList 发票主键列表
     * @return zip临时文件，数据为空时返回null。调用方需负责删除临时文件。
     */
    public File buildFullExportZipToFile(Object[] pkList) {
        long start = System.currentTimeMillis();
        // 1. 流式写入模板Excel到临时文件
        File excelFile = buildTemplateWorkbookToFile(pkList);
        if (excelFile == null) {
            return null;
        }

        // 2. 批量查询serialNo（避免加载完整DynamicObject到内存）
        List<String> allSerialNos = batchQuerySerialNos(pkList);
        // 批量加载文件表数据
        Map<String, DynamicObject> fileMap = new HashMap<>();
        // Serial numbers come from a separate query over the same keys. Files are therefore
        // collected for every loaded invoice, even one whose type matched no sheet in the
        // workbook.
        if (!allSerialNos.isEmpty()) {
            DynamicObject[] fileObjects = batchLoadFileData(allSerialNos);
            if (fileObjects != null) {
                for (DynamicObject fileObj : fileObjects) {
                    fileMap.put(fileObj.getString("serial_no"), fileObj);
                }
            }
        }

        // 3. 流式打包到zip临时文件
        File zipFile = null;
        boolean success = false;
        try {
            zipFile = File.createTempFile("full_export_", ".zip");
            // One attachment file service is reused for every download in this zip.
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            try (FileOutputStream fos = new FileOutputStream(zipFile);
                 BufferedOutputStream bos = new BufferedOutputStream(fos);
                 ZipOutputStream zipOut = new ZipOutputStream(bos)) {

                // 写入Excel文件（流式读取）
                zipOut.putNextEntry(new ZipEntry("data.xlsx"));
                // The 8 KB buffer is shared by the Excel copy and every file copy; they run one
                // after another and never overlap.
                byte[] buffer = new byte[8192];
                try (InputStream excelIn = new FileInputStream(excelFile)) {
                    int len;
                    while ((len = excelIn.read(buffer)) != -1) {
                        zipOut.write(buffer, 0, len);
                    }
                }
                zipOut.closeEntry();

                // 流式下载发票文件并写入zip
                int fileCount = 0;
                int failCount = 0;
                for (String serialNo : allSerialNos) {
                    DynamicObject fileObj = fileMap.get(serialNo);
                    if (fileObj == null) {
                        continue;
                    }
                    for (String urlField : URL_FIELDS) {
                        String fileUrl = fileObj.getString(urlField);
                        if (StringUtils.isEmpty(fileUrl)) {
                            continue;
                        }
                        // 获取解码后的附件路径
                        String realPath = FileUtils.getDecodeRealPath(fileUrl);
                        if (StringUtils.isEmpty(realPath)) {
                            continue;
                        }
                        try {
                            String ext = FileUtils.getFileTypeByPath(realPath);
                            if (StringUtils.isEmpty(ext)) {
                                ext = guessFileExtension(urlField, realPath);
                            }
                            if (!ext.contains(".")) {
                                ext = "." + ext;
                            }
                            String entryName = "files/" + serialNo + "/" + urlField + ext;
                            // 流式下载文件到zip
                            try (InputStream in = fileService.getInputStream(realPath)) {
                                zipOut.putNextEntry(new ZipEntry(entryName));
                                int len;
                                while ((len = in.read(buffer)) != -1) {
                                    zipOut.write(buffer, 0, len);
                                }
                                zipOut.closeEntry();
                                fileCount++;
                            }
                        } catch (Exception e) {
                            failCount++;
                            LOGGER.warn("全量导出：下载文件失败，serialNo={}, urlField={}", serialNo, urlField, e);
                        }
                    }
                }
                // finish writes the zip's central directory. Closing the resources then flushes
                // the buffered stream to disk before success is set.
                zipOut.finish();
                LOGGER.info("全量导出(流式)完成，发票{}张，文件{}个，失败{}个，耗时{}ms",
                        allSerialNos.size(), fileCount, failCount, System.currentTimeMillis() - start);
            }
            success = true;
            return zipFile;
        } catch (IOException e) {
            LOGGER.error("全量导出打zip包异常", e);
            throw new KDBizException(e, new ErrorCode("0032", ResManager.loadKDString("生成zip文件失败", "TemplateExportOperateService_26", "imc-rim-formplugin", new Object[0])));
        } finally {
            // The intermediate Excel temp file is always deleted. The zip is deleted only when
            // success is still false; otherwise the caller takes it over.
            if (excelFile != null) {
                try { excelFile.delete(); } catch (Exception ignored) {}
            }
            if (!success && zipFile != null) {
                try { zipFile.delete(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * 根据URL字段名和URL路径猜测文件扩展名
     */
    private String guessFileExtension(String urlField, String fileUrl) {
        // 尝试从URL中提取扩展名
        if (StringUtils.isNotEmpty(fileUrl)) {
            // A dot after the last slash, and not at the very end, marks an extension of at most 6
            // characters including the dot. For example, "a/b.jpeg" gives ".jpeg", while
            // "a.dir/file" or a trailing dot falls back to the field name.
            int lastDot = fileUrl.lastIndexOf('.');
            int lastSlash = fileUrl.lastIndexOf('/');
            if (lastDot > lastSlash && lastDot < fileUrl.length() - 1) {
                String ext = fileUrl.substring(lastDot);
                if (ext.length() <= 6) {
                    return ext;
                }
            }
        }
        // 根据URL字段名推断扩展名
        if (urlField.contains("pdf")) {
            return ".pdf";
        } else if (urlField.contains("ofd")) {
            return ".ofd";
        } else if (urlField.contains("xml")) {
            return ".xml";
        } else if (urlField.contains("image") || urlField.contains("snapshot") || urlField.contains("icon")) {
            return ".jpg";
        }
        return ".dat";
    }

    /**
     * 文件URL字段列表
     */
    private static final String[] URL_FIELDS = {
            "pdf_url", "ofd_url", "image_url", "xml_url", "snapshot_url", "icon_url",
            "tax_pdf_url", "tax_ofd_url", "tax_xml_url"
    };

    //endregion

    /**
     * sheet模板定义
     * <p>
     * 存储从模板字段标识行解析出的sheet名称、实体名、
     * 业务类型编码和字段名列表，用于后续数据填充。
     */
    private static class SheetTemplate {
        /** 模板中sheet的索引*/
        int sheetIndex;
        /** sheet名称*/
        String sheetName;
        /** 实体名*/
        String entityName;
        /** 业务类型编码*/
        String invoiceTypeCode;
        /** 字段名列表（字段标识行，按列顺序，含文件字段）*/
        List<String> fieldNames = new ArrayList<>(68);
    }
}
