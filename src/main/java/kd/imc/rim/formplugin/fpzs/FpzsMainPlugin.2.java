package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.helper.ExcelHelper;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.multitenant.service.AbstractFpzsPluginService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.InvoiceConfigUtils;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.formplugin.fpzs.operate.FpzsOperateService;
import org.apache.commons.lang3.StringUtils;

public class FpzsMainPlugin extends LicenseFormPlugin implements RowClickEventListener, UploadListener,
        TabSelectListener {
    private static Log logger = LogFactory.getLog(FpzsMainPlugin.class);

    private Map<String, String> traceMap;

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        getView().setVisible(Boolean.FALSE, "all_invoice");
        getView().setVisible(false, "advconap_import");
        getView().setVisible(false, "advconap_error");
        getView().setVisible(false, "attach_panel");
        getView().setVisible(false, "flexpanelap11", "flexpanelap14");
        getView().setVisible(Boolean.FALSE, "attach_panel");
        getView().setVisible(Boolean.FALSE, "flexpanelap12");
        getView().setVisible(Boolean.FALSE, "edit_class");

        progressBarVisible(false, null);
        CustomControl scannerControl = getControl("custom_scanner");
        // 初始化扫描仪
        ScannerService.init(scannerControl, this.getView().getPageId());

        JSONObject customParam = FpzsMainService.cacheCustomParam(this);
        String billType = customParam.getString("billType");
        // An empty bill type falls back to "fpzs"; the recognition paths below apply the same
        // default to businessParam.
        if (StringUtils.isEmpty(billType)) {
            billType = "fpzs";
        }
        if ("personTicket".equals(billType)) {
            getView().setVisible(Boolean.TRUE, "flexpanelap12");
            getView().setVisible(Boolean.FALSE, "flexpanelap6");
            getView().setVisible(Boolean.TRUE, "edit_class");
        }
        Long orgId = BigDecimalUtil.transDecimal(customParam.get("orgId")).longValue();
        Long userId = FpzsMainService.getUserId(customParam);
        Boolean showOversea = FpzsMainService.showOperateFpzs(this, billType, "tab_oversea", orgId, userId);
        // Stored as the string "true" or "false", because the page cache holds only strings.
        getView().getPageCache().put("showOversea", showOversea + "");
        Boolean showInvoice = FpzsMainService.showOperateFpzs(this, billType, "tab_invoice", orgId, userId);
        Boolean showAttach = FpzsMainService.showOperateFpzs(this, billType, "tab_attach", orgId, userId);
        // Every tab and panel is hidden first and then shown again by permission. The checks below
        // depend on this order, because later ones override earlier ones.
        getView().setVisible(Boolean.FALSE, "tab_invoice", "tab_oversea", "tab_attach", "flexpanelap11", "flexpanelap1", "flexpanelap14");
        // 是否设置发票tab
        Boolean isInvoiceFlex = false;
        Tab invoiceTab = getView().getControl("tabap");
        if (showInvoice) {
            getView().setVisible(Boolean.TRUE, "tab_invoice");
            getView().setVisible(Boolean.TRUE, "flexpanelap1");
            isInvoiceFlex = true;
            invoiceTab.activeTab("tab_invoice");
        }
        if (showOversea) {
            getView().setVisible(Boolean.TRUE, "tab_oversea");
            getView().setVisible(Boolean.TRUE, "flexpanelap1");
            getView().setVisible(Boolean.FALSE, "labelap5", "labelap8");
            isInvoiceFlex = true;
        }
        if (!showInvoice && showAttach) {
            getView().setVisible(Boolean.FALSE, "flexpanelap1");
            getView().setVisible(Boolean.TRUE, "flexpanelap11");
        }
        if (isInvoiceFlex && showAttach) {
            getView().setVisible(Boolean.TRUE, "tab_attach");
        }
        if (!showInvoice && !showAttach && showOversea) {
            getView().setVisible(Boolean.FALSE, "tab_invoice");
            getView().setVisible(Boolean.FALSE, "tab_attach");
            getView().setVisible(Boolean.TRUE, "flexpanelap14");
        }
        if (!isInvoiceFlex && showAttach) {
            getView().setVisible(Boolean.TRUE, "tab_attach");
            getView().setVisible(Boolean.TRUE, "flexpanelap11");
        }
        // The invoice tab wins as the active tab; overseas is chosen only without it, and
        // attachments only when neither is shown.
        if (!showInvoice && showOversea) {
            invoiceTab.activeTab("tab_oversea");
        }
        if (!showInvoice && !showOversea && showAttach) {
            invoiceTab.activeTab("tab_attach");
        }
        // With no permission at all, only an error is shown and the collection-method area is
        // hidden.
        if (!showInvoice && !showAttach && !showOversea) {
            getView().showErrorNotification(ResManager.loadKDString("没有发票采集权限，请联系管理员。",
                    "FpzsMainPlugin_115", "imc-rim-formplugin", new Object[0]));
            getView().setVisible(Boolean.FALSE, "radio_flex");
        }
        String billId = customParam.getString("billId");
        // The bill data is shown through a client callback only when showBillData is "1" and a
        // bill id is present.
        if ("1".equals(customParam.getString("showBillData")) && StringUtils.isNotEmpty(billId)) {
            this.getView().addClientCallBack("showBillData", 100);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String item = evt.getItemKey();
        if ("del_import".equals(item)) {
            showDeleteConfirm(ResManager.loadKDString("确定删除选中发票吗？",
                    "FpzsMainPlugin_110", "imc-rim-formplugin", new Object[0]),"delete_import_invoice_List");
        } else if ("del_error".equals(item)) {
            showDeleteConfirm(ResManager.loadKDString("确定删除选中发票吗？",
                    "FpzsMainPlugin_110", "imc-rim-formplugin", new Object[0]),"delete_error_invoice_List");
        } else if ("del_attach".equals(item)) {
            showDeleteConfirm(ResManager.loadKDString("确定删除选中附件吗？",
                    "FpzsMainPlugin_111", "imc-rim-formplugin", new Object[0]), "del_attach");
        } else if ("clear_import".equals(item)) {
            showDeleteConfirm(ResManager.loadKDString("确定清空可导入发票列表吗？",
                    "FpzsMainPlugin_112", "imc-rim-formplugin", new Object[0]), "clear_import_invoice_List");
        } else if ("clear_error".equals(item)) {
            showDeleteConfirm(ResManager.loadKDString("确定清空不可导入发票列表吗？",
                    "FpzsMainPlugin_113", "imc-rim-formplugin", new Object[0]), "clear_error_invoice_List");
        } else if ("clear_attach".equals(item)) {
            showDeleteConfirm(ResManager.loadKDString("确定清空当前列表吗？",
                    "FpzsMainPlugin_114", "imc-rim-formplugin", new Object[0]), "clear_attach");
        } else if ("choose_attach_type".equals(item)) {
            showAttachTypeBase();
        } else if ("bar_excel".equals(item)) {
            // The template file name depends on the interface language.
            boolean isZhcn = InvoiceConfigUtils.isZhCn();
            if (isZhcn) {
                ExcelHelper.downloadTemplate(this, "templates", "发票查验模板.xlsx");
            } else {
                ExcelHelper.downloadTemplate(this, "templates", "invoicecheck.xlsx");
            }
        } else if ("bar_import".equals(item)) {
            this.submitToBill();
        } else if ("edit_class".equals(item)) {
            // The button stays disabled while the custom table runs editClass.
            getView().setEnable(false, "edit_class");
            operateCustomTable("import", "editClass");
        }
    }


    @Override
    public void entryRowClick(RowClickEvent evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("operate_entry".equals(key) || "operate_entry_attach".equals(key) || "operate_entry1".equals(key)) {
            Integer selectRow = evt.getRow();
            // Each of the three grids keeps its operation in its own field, so the value read here
            // is replaced for the attachment grid and for operate_entry1.
            String operateType = (String) this.getModel().getValue("operate_type", selectRow);
            if ("operate_entry_attach".equals(key)) {
                operateType = (String) this.getModel().getValue("operate_type_attach", selectRow);
            } else if ("operate_entry1".equals(key)) {
                operateType = (String) this.getModel().getValue("operate_type1", selectRow);
            }
            FpzsOperateService service = FpzsOperateService.newInstance(this, operateType);
            // An unknown operate type yields no service; then nothing is cached and nothing runs.
            if (service != null) {
                // The operate type is cached before operate() runs so that later scanner events on
                // this page can tell attachment scanning from invoice scanning.
                this.getView().getPageCache().put("operate_type", operateType);
                service.operate();
            }

        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        // These first checks are separate ifs, not part of the else-if chain below. A push message
        // is handled here and then matches none of the later branches.
        if ("pushData".equals(eventName)
                || "onMessage".equals(eventName)) {
            dealWebSoceketMsag(eventArgs);
        }
        if ("onError".equals(eventName)) {
            // The link key is dropped on a connection error so that the polling branch stops
            // finding cached messages for it.
            getView().getPageCache().remove("linkkey");
            getView().showTipNotification(eventArgs, 10000);
        }
        if ("scanner_fail".equals(eventName)) {
            boolean isLogin = ScannerService.scannerFail(this, eventArgs);
            if (isLogin) {
                scannerProcess("uploadFinish");
            }
        } else if ("scanner_success".equals(eventName)) {
            if (!StringUtils.isEmpty(eventArgs)) {
                JSONObject json = JSON.parseObject(eventArgs);
                JSONObject data = json.getJSONObject("data");
                String url = data.getString("url");
                String name = data.getString("name");
                String operateType = this.getView().getPageCache().get("operate_type");
                logger.info("扫描仪上传成功：" + operateType + "," + url + "," + name);
                // The operate type cached by entryRowClick decides where a scanned file goes.
                // "operate_attach_scanner" adds it to the attachment list; any other value,
                // including none, sends it to invoice recognition.
                if (!"operate_attach_scanner".equals(operateType)) {
                    String pageId = this.getView().getPageId();
                    JSONObject businessParam = FpzsMainService.getBusinessParam(pageId, CollectTypeEnum.PC_SCANNER.getCode());
                    businessParam.put("uploadIndex", ScannerService.getUploadIndex(data));
                    if (StringUtils.isEmpty(businessParam.getString("billType"))) {
                        businessParam.put("billType", "fpzs");
                    }
                    ScannerService.recognitionInvoice("fpzs", this.getView().getPageId(), url, name,
                            businessParam, FpzsMainService.getCustomParam(this));
                } else {
                    try {
                        JSONArray upload = new JSONArray();
                        JSONObject urlInfo = new JSONObject();
                        urlInfo.put("url", url);
                        urlInfo.put("name", name);
                        urlInfo.put("resource", "scanner");
                        upload.add(urlInfo);
                        String pageId = this.getView().getPageId();
                        Boolean lockFlag = Boolean.FALSE;
                        // The lock name includes the page id, so only attachment updates for the
                        // same page wait on each other. The unlock sits in finally so an exception
                        // from updateAttachView still releases the lock; that exception then
                        // reaches the outer catch and shows the generic failure message instead of
                        // the per-file one.
                        try (DLock l = DLock.create("updateAttachView" + pageId, ResManager.loadKDString(
                                "更新附件页面锁", "FpzsMainPlugin_116", "imc-rim-formplugin", new Object[0]))) {
                            for (int i = 0; i < 30; i++) {
                                // The wait passed to each attempt is 200 * 1000 / 400 = 500. Over
                                // 30 attempts that is at most 30 × 500 = 15000 in the same unit
                                // before lockFlag stays FALSE and the upload is reported as
                                // failed.
                                if (l.tryLock(200 * 1000 / 400)) {
                                    try {
                                        updateAttachView(upload);
                                        lockFlag = Boolean.TRUE;
                                    } finally {
                                        l.unlock();
                                    }
                                    break;
                                }
                            }
                        }
                        if (!lockFlag) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("附件上传失败：%1$s。",
                                    "FpzsMainPlugin_117", "imc-rim-formplugin", new Object[0]), name));
                        }
                    } catch (Exception exception) {
                        logger.error("扫描仪上传附件失败", exception);
                        this.getView().showErrorNotification(ResManager.loadKDString("附件上传失败",
                                "FpzsMainPlugin_118", "imc-rim-formplugin", new Object[0]));
                    }
                }
            }
        } else if ("scanner_uploadFinish".equals(e.getEventName())) {
            // The progress is finished only when uploadFinish returns false and the scan was not
            // for attachments. For scannerFail above, the opposite result, true, finishes it.
            boolean isLogin = ScannerService.uploadFinish(eventArgs);
            if (!isLogin) {
                String operateType = this.getView().getPageCache().get("operate_type");
                logger.info("扫描仪上传结束：" + operateType);
                if (!"operate_attach_scanner".equals(operateType)) {
                    scannerProcess("uploadFinish");
                }
            }
        } else if ("datagrid_deleteRow".equals(e.getEventName())) {
            deleteInvoiceRow(eventArgs);
        } else if ("datagrid_clearTable".equals(eventName)) {
            clearInvoiceTable(eventArgs);
        } else if ("datagrid_click".equals(eventName)) {
            JSONObject json = JSON.parseObject(eventArgs);
            String clickkey = json.getString("clickkey");
            String rowkey = json.getString("rowkey");
            if ("viewInvoice".equals(clickkey)) {
                showInvoiceEdit(rowkey);
            } else if ("addAttach".equals(clickkey)) {
                this.getPageCache().put("add_attach", rowkey);
                showAttachUpload();
            }
        } else if ("dialog".equals(eventName)) {
            JSONObject jsonObject = JSON.parseObject(eventArgs);
            // A null parse result, as well as any dialog id other than showBillData, is treated as
            // a scanner dialog.
            if (null != jsonObject && "showBillData".equals(jsonObject.getString("dialogId"))) {
                showBillDataProcess();
            } else {
                scannerProcess("dialog");
            }
        } else if ("uploadfile_upload".equals(eventName)) {
            // 本地上传
            JSONObject json = JSON.parseObject(eventArgs);
            String status = json.getString("status");
            String name = json.getString("name");
            String errcode = json.getString("errcode");
            String description = json.getString("description");
            // Error code 40002 counts as an unsupported file type even when the status is
            // "success", so such a file is never sent to recognition.
            if ("success".equals(status) && !"40002".equals(errcode)) {
                String url = json.getString("url");
                String pageId = this.getView().getPageId();
                logger.info("uploadfile_upload{},{}", pageId, RequestContext.get().getTraceId());
                JSONObject businessParam = FpzsMainService.getBusinessParam(pageId, CollectTypeEnum.PC_UPLOAD.getCode());
                businessParam.put("uploadIndex", ScannerService.getUploadIndex(json));
                if (StringUtils.isEmpty(businessParam.getString("billType"))) {
                    businessParam.put("billType", "fpzs");
                }
                ScannerService.recognitionInvoice("fpzs", this.getView().getPageId(), url, name,
                        businessParam, FpzsMainService.getCustomParam(this));
                String traceId = RequestContext.get().getTraceId();
                // Files uploaded under the same trace id start the progress display only once; the
                // first upload, while traceMap is null, always starts it.
                if (traceMap == null || traceMap.get(traceId) == null) {
                    scannerProcess("upload");
                }
                if (traceMap == null) {
                    traceMap = new HashMap<>(16);
                } else if (traceMap.size() > 1) {
                    traceMap.clear();

                }
                traceMap.put(traceId, "1");
            } else if ("40002".equals(errcode)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("文件：%1$s上传失败,不支持的文件类型",
                        "FpzsMainPlugin_119", "imc-rim-formplugin", new Object[0]), name));
            } else {
                if (StringUtils.isEmpty(description)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("文件：%1$s上传失败",
                            "FpzsMainPlugin_120", "imc-rim-formplugin", new Object[0]), name));
                } else {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("文件“%1$s”上传失败:%2$s",
                            "FpzsMainPlugin_121", "imc-rim-formplugin", new Object[0]), name, description));
                }
            }
        } else if ("interval".equals(eventName)) {
            JSONObject json = JSON.parseObject(eventArgs);
            String type = json.getString("eventName");
            String linkKey = json.getString("linkKey");
            // Polling reads a push message cached under the link key. The cache is removed after
            // it is handled so the same message is not shown twice.
            if (!StringUtils.isEmpty(linkKey) && "pooling".equals(type)) {
                String cache = ScannerService.getPushMsgFormCache(linkKey);
                if (!StringUtils.isEmpty(cache)) {
                    dealWebSoceketMsag(cache);
                    CacheHelper.remove(linkKey);
                }
            }
        } else if ("datagrid_editClass".equals(eventName)) {
            this.editClass(eventArgs);
        } else if ("showMsg".equals(eventName)) {
            String msg = eventArgs;
            this.getView().showTipNotification(msg);
        } else if ("view_detail".equals(eventName)) {
            JSONObject json = JSON.parseObject(eventArgs);
            String taxNo = json.getString("taxNo");
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("rim_black_list_view");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("taxNo", taxNo);
            this.getView().showForm(parameter);
        }
    }

    /**
     * Handles pushed results. A message that fails to parse or has no data is ignored without a
     * notice, and those early returns leave qrCodePage in the page cache.
     */
    public void dealWebSoceketMsag(String eventArgs) {
        logger.info("onMessage:{}", eventArgs);
        JSONObject result = null;
        try {
            result = JSON.parseObject(eventArgs);
        } catch (Exception ex) {
            return;
        }
        if (null == result) {
            return;
        }
        String resource = result.getString("resource");
        JSONObject data = result.getJSONObject("data");
        if (null == data) {
            return;
        }
        JSONArray invoiceData = data.getJSONArray("invoiceData");
        JSONArray attachIds = data.getJSONArray("attachIds");
        // With a resource and at least one id, the invoices and attachments are already stored and
        // only need showing by id. Otherwise the message carries raw WeChat push data that still
        // has to be stored.
        if (!StringUtils.isEmpty(resource) && (!CollectionUtils.isEmpty(attachIds) || !CollectionUtils.isEmpty(invoiceData))) {
            List<Long> invoiceIds = new ArrayList<>(16);
            if (!CollectionUtils.isEmpty(invoiceData)) {
                for (int i = 0; i < invoiceData.size(); i++) {
                    // Each element is read as a long id, so the array must hold ids, not invoice
                    // objects.
                    invoiceIds.add(invoiceData.getLong(i));
                }
                showSelectInvoice(invoiceIds, null, null);
            }
            // 解析附件信息
            updateAttachList(ListUtils.parseLongList(attachIds));
        } else {
            String pageId = this.getView().getPageId();
            JSONObject businessParam = FpzsMainService.getBusinessParam(pageId, CollectTypeEnum.WEIXIN.getCode());
            AbstractFpzsPluginService service = AbstractFpzsPluginService.newInstance();
            // 推送的发票数据解析入库
            try {
                JSONObject pushResult = service.dealWxPushInvoiceDataWithFile(invoiceData, data.getJSONArray("fids"), businessParam);

                List<Long> invoiceIds = new ArrayList<>();
                // 发票
                JSONArray invoiceIdArray = pushResult == null ? null : pushResult.getJSONArray("invoiceIds");
                if (invoiceIdArray != null) {
                    for (int i = 0; i < invoiceIdArray.size(); i++) {
                        invoiceIds.add(invoiceIdArray.getLong(i));
                    }
                }
                List<String> uploadFileSerials = new ArrayList<>();
                JSONArray serialArray = pushResult == null ? null : pushResult.getJSONArray("uploadFileSerials");
                if (serialArray != null) {
                    for (int i = 0; i < serialArray.size(); i++) {
                        String serial = serialArray.getString(i);
                        // Empty serials are skipped so that only real uploaded files are shown.
                        if (StringUtils.isNotEmpty(serial)) {
                            uploadFileSerials.add(serial);
                        }
                    }
                }
                // 融合发票/电子文件展示
                showSelectInvoice(invoiceIds, null, null, uploadFileSerials);
            } catch (KDException e) {
                this.getView().showTipNotification(e.getMessage());
            }
            JSONArray attachmentDatas = data.getJSONArray("attachmentData");
            // 保存附件
            List<Long> newAttachIds = service.saveAwsAttach(attachmentDatas, BigDecimalUtil.transDecimal(FpzsMainService.getCustomParam(this).get("rim_user")).longValue());
            // 解析附件信息
            updateAttachList(newAttachIds);
        }
        // Runs after either branch, so the QR code page marker is cleared once a message has been
        // handled.
        this.getView().getPageCache().remove("qrCodePage");
    }

}
