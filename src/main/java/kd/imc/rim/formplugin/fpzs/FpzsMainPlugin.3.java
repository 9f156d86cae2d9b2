package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.FpzsConstant;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.formplugin.fpzs.operate.FpzsOperateService;
import org.apache.commons.lang3.StringUtils;

/**
 * Main form plugin of the invoice assistant page. It reacts to tab switches, row clicks and
 * uploads, routes child-form results through closedCallBack and routes message box answers through
 * confirmCallBack.
 */
public class FpzsMainPlugin extends LicenseFormPlugin implements RowClickEventListener, UploadListener, TabSelectListener {

    private static Log logger = LogFactory.getLog(FpzsMainPlugin.class);

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tab = tabSelectEvent.getTabKey();
        // The selected tab key is cached before any check, so later handlers and showFlex see the
        // current tab even when the branch below is skipped.
        getPageCache().put("tabSelect", tab);

        String entityId = getView().getEntityId();
        // Only the invoice and oversea tabs recheck operate permission and the upload control.
        // Every other tab only refreshes the flex areas through showFlex.
        if (tab.equalsIgnoreCase("tab_invoice")
                || tab.equalsIgnoreCase("tab_oversea")) {
            JSONObject customParam = FpzsMainService.cacheCustomParam(this);
            String billType = customParam.getString("billType");
            // The org id may arrive in any numeric form. longValue drops any fractional part, so
            // 101.0 becomes 101.
            Long orgId = BigDecimalUtil.transDecimal(customParam.get("orgId")).longValue();
            Long userId = FpzsMainService.getUserId(customParam);
            Boolean showInvoice = FpzsMainService.showOperateFpzs(this, billType, tab, orgId, userId);
            // Without operate permission the page swaps panels, showing flexpanelap11 and hiding
            // flexpanelap1. It then hides the very tab being selected.
            if (!showInvoice) {
                getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap11"});
                getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap1"});
            }
            if (!showInvoice && "tab_invoice".equals(tab)) {
                getView().setVisible(Boolean.FALSE, new String[]{"tab_invoice"});
            } else if (!showInvoice && "tab_oversea".equals(tab)) {
                getView().setVisible(Boolean.FALSE, new String[]{"tab_oversea"});
            }
            // Upload permission is checked per tab. The config value and the permission item are
            // both looked up with the same operation key, operate_upload or
            // pc_oversea_file_upload.
            JSONObject pcConfigMap = FpzsMainService.getOperateConfigMap(billType, "pc_config_tag", orgId);
            String invoiceUploadType = (String) pcConfigMap.get("operate_upload");
            String invoiceUploadPermItem = (String) FpzsConstant.createPermMap().get("operate_upload");
            String overseaUploadType = (String) pcConfigMap.get("pc_oversea_file_upload");
            String overseaUploadPermItem = (String) FpzsConstant.createPermMap().get("pc_oversea_file_upload");
            Boolean allowInvoiceUpload = FpzsMainService.getPermissionResult(invoiceUploadType, invoiceUploadPermItem, entityId, orgId, userId);
            Boolean allowOverseaUpload = FpzsMainService.getPermissionResult(overseaUploadType, overseaUploadPermItem, entityId, orgId, userId);
            // The same custom_upload control serves both tabs. Each switch to the oversea tab
            // either reinitialises it for oversea upload or removes it, and an invoice tab without
            // permission removes it.
            CustomControl uploadControl = (CustomControl) this.getControl("custom_upload");
            if (allowOverseaUpload && tab.equalsIgnoreCase("tab_oversea")) {
                String title = FpzsConstant.getOperateTip(ResManager.loadKDString("选取本地文件，支持上传图片、PDF格式的发票", "FpzsConstant_19",
                        "imc-rim-common"), "pc_oversea_file_upload");
                ScannerService.initUpload(uploadControl, true, title, "pc_oversea_file_upload");
            } else if (!allowOverseaUpload && tab.equalsIgnoreCase("tab_oversea")) {
                ScannerService.removeUpload(uploadControl);
            }
            if (allowInvoiceUpload && tab.equalsIgnoreCase("tab_invoice")) {
                String s = "";
            } else if (!allowInvoiceUpload && tab.equalsIgnoreCase("tab_invoice")) {
                ScannerService.removeUpload(uploadControl);
            }
        }
        showFlex();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty proper = e.getProperty();
        // 展示发票列表单选框数据
        if ("radiogroup".equals(proper.getName())) {
            // Null arguments mean no new ids are added. The list is only redrawn for the new radio
            // group choice.
            showSelectInvoice(null, null, null);

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 上传附件
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("upload_attach".equals(operateKey)) {
            // The serial number comes from the current card row. When it is empty, the earlier
            // add_attach value stays in the page cache and the upload dialog still opens.
            String serialNo = getInvoiceCardSerialNo("invoice_card_entry");
            if (StringUtils.isNotEmpty(serialNo)) {
                getPageCache().put("add_attach", serialNo);
            }
            showAttachUpload();
        }
        if ("upload_attach_unimport".equals(operateKey)) {
            String serialNo = getInvoiceCardSerialNo("error_invoice_card_entry");
            if (StringUtils.isNotEmpty(serialNo)) {
                getPageCache().put("add_attach", serialNo);
            }
            showAttachUpload();
        }
        if ("invoice_view".equals(operateKey)) {
            String serialNo = getInvoiceCardSerialNo("invoice_card_entry");
            if (StringUtils.isNotEmpty(serialNo)) {
                showInvoiceEdit(serialNo);
            }
        }
        if ("invoice_view_unimport".equals(operateKey)) {
            String serialNo = getInvoiceCardSerialNo("error_invoice_card_entry");
            if (StringUtils.isNotEmpty(serialNo)) {
                showInvoiceEdit(serialNo);
            }
        }

        if ("delete_attach".equals(operateKey)) {
            deleteCurrentEntry("attach_grid_entry");
        }
        if ("edit_attach".equals(operateKey)) {
            showAttachEdit();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();

        // Every branch needs non-null return data. A child form closed without data only reaches
        // the FpzsOperateService dispatch at the end.
        if (returnData != null && "rim_fpzs_company_invoice".equals(actionId)) {
            //弹出企业发票选择列表，返回业务表的主键id
            Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
            List<Long> invoiceIds = (List<Long>) returnDataMap.get("invoiceIds");
            showSelectInvoice(invoiceIds, null, null);
            //添加个人文件
            String isPerson = (String) returnDataMap.get("isPerson");
            // With isPerson set to "1", personal files are also attached to the same invoice ids
            // that were just shown.
            if ("1".equals(isPerson)) {
                addPersonalAttach(invoiceIds);
            }

        } else if (returnData != null && "rim_fpzs_attach_list".equals(actionId)) {
            //弹出已上传附件，返回业务表的主键ids
            Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
            // 回填附件信息
            Object[] attachIds = (Object[]) (Object[]) returnDataMap.get("attachIds");
            // Missing or empty attachIds returns at once, which also skips the FpzsOperateService
            // dispatch at the end of this method.
            if (ObjectUtils.isEmpty(attachIds)) {
                return;
            }
            updateAttachList(ListUtils.parseLongList(attachIds));

            // The attach area is sized from the row count read after the update, so it includes
            // the rows just added.
            int attachCount = getModel().getEntryRowCount("attach_grid_entry");
            // 展示附件展示区域
            showAttachFlex(attachCount);
        } else if (returnData != null && ("rim_inv_collect_enter".equals(actionId)
                || "rim_inv_oversea_enter".equals(actionId))) {

            Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
            // Without invoiceIds nothing is refreshed and the overwrite tip is not shown, even if
            // overseaDBFlag is set.
            if (null != returnDataMap.get("invoiceIds")) {
                List<Long> invoiceIds = (List<Long>) returnDataMap.get("invoiceIds");
                showSelectInvoice(invoiceIds, null, null);
                if (returnDataMap.get("overseaDBFlag") != null) {
                    getView().showTipNotification(ResManager.loadKDString("该发票已被使用，不支持覆盖录入，系统保留原有数据。", "FpzsMainPlugin_172",
                            "imc-rim-formplugin"));
                }
            }
        } else if (returnData != null && "rim_fpzs_attach_edit".equals(actionId)) {
            Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
            updateAttachData(returnDataMap);
        } else if (returnData != null && "rim_inv_collect_edit".equals(actionId)) {
            Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
            logger.info("修改结果：" + SerializationUtils.toJsonString(returnData));
            updateInvoiceData(returnDataMap);

        } else if (returnData != null && "rim_san_gun".equals(actionId)) {
            //扫描枪采集，返回业务表的主键id
            Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
            List<Long> invoiceIds = (List<Long>) returnDataMap.get("invoiceIds");
            showSelectInvoice(invoiceIds, null, null);

        } else if (returnData != null && "retryCallback".equals(actionId)) {
            //1主表id 2未校验id 3其余发票
            Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
            // Retry results must carry successData, because calling toString on a missing value
            // throws a NullPointerException.
            JSONArray successData = JSONArray.parseArray(returnDataMap.get("successData").toString());
            logger.info("发票助手采集重试处理完毕:" + successData);
            if (successData.size() > 0) {
                List<Long> invoiceIds = new ArrayList<>(8);
                List<Long> uncheckInvoiceIds = new ArrayList<>(8);
                JSONArray showInvoiceArray = new JSONArray();

                int invoiceSize = successData.size();
                for (int invoiceIndex = 0; invoiceIndex < invoiceSize; invoiceIndex++) {
                    JSONObject invoice = successData.getJSONObject(invoiceIndex);
                    String mainId = invoice.getString("mainId");
                    String unCheckId = invoice.getString("unCheckId");
                    // Each item is sorted into exactly one group, and unCheckId wins over mainId.
                    // An item with mainId "5" and unCheckId "9" adds only 9 to the unchecked list.
                    // Items with neither id are passed whole for direct display.
                    if (StringUtils.isNotEmpty(unCheckId)) {
                        uncheckInvoiceIds.add(Long.valueOf(unCheckId));
                    } else if (StringUtils.isNotEmpty(mainId)) {
                        invoiceIds.add(Long.valueOf(mainId));
                    } else {
                        showInvoiceArray.add(invoice);
                    }
                }
                showSelectInvoice(invoiceIds, uncheckInvoiceIds, showInvoiceArray);
            }

        } else if (returnData != null && "rim_attach_upload".equals(actionId)) {
            //弹出附件上传框，返回附件上传链接信息
            Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
            // The attach tab is activated before the view is updated, so the new uploads show on
            // the visible tab.
            if (!ObjectUtils.isEmpty(returnDataMap.get("uploadUrls"))) {
                String uploadUrlsStr = SerializationUtils.toJsonString(returnDataMap.get("uploadUrls"));
                JSONArray uploadUrls = JSONArray.parseArray(uploadUrlsStr);
                Tab tabAp = (Tab) this.getControl("tabap");
                tabAp.activeTab("tab_attach");
                updateAttachView(uploadUrls);
            }
        } else if (returnData != null && "bdm_attach_type".equals(actionId)) {
            //弹出附件选择类别面板，返回附件类别主键id
            Long selectedRows = (Long) returnData;
            modifyAttachType(selectedRows);
        } else if (null != returnData && "editclass_callback".equals(actionId)) {
            Map<String, Object> callBackReturn = (Map<String, Object>) returnData;
            // Both id lists must be JSONArray instances or the cast fails. Each id is wrapped as a
            // mainId or unCheckId object, the same shape the retry branch reads.
            JSONArray mainIds = (JSONArray) callBackReturn.get("mainIds");
            JSONArray uncheckIds = (JSONArray) callBackReturn.get("uncheckIds");
            JSONArray showArray = new JSONArray();
            if (!CollectionUtils.isEmpty(mainIds)) {
                for (Object mainId : mainIds) {
                    JSONObject obj = new JSONObject();
                    obj.put("mainId", mainId);
                    showArray.add(obj);
                }
            }
            if (!CollectionUtils.isEmpty(uncheckIds)) {
                for (Object uncheckId : uncheckIds) {
                    JSONObject obj = new JSONObject();
                    obj.put("unCheckId", uncheckId);
                    showArray.add(obj);
                }
            }

            showTipRefresh(showArray, false);
        }

        // This runs after every branch except the early return, so action-specific services can
        // also handle the same action id. A null service means the id has no such handler.
        FpzsOperateService service = FpzsOperateService.newInstance(this, actionId);
        if (service != null) {
            service.closedCallBack(closedCallBackEvent);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult boxResult = messageBoxClosedEvent.getResult();
        // In every branch only a Yes answer acts. Any other result does nothing.
        if ("downJsScanner".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                ScannerService.downJsScanner(this);
            }
        } else if ("del_attach".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                deleteEntryData("attach_grid_entry", false);
            }
        } else if ("clear_attach".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                deleteEntryData("attach_grid_entry", true);
            }
        } else if ("clear_import_invoice_List".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                operateCustomTable("import", "clearTable");
            }
        } else if ("clear_error_invoice_List".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                operateCustomTable("error", "clearTable");
            }
        } else if ("delete_import_invoice_List".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                operateCustomTable("import", "deleteRow");
            }
        } else if ("delete_error_invoice_List".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                operateCustomTable("error", "deleteRow");
            }
        } else if ("editclass_callback".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                FormShowParameter param = new FormShowParameter();
                param.getOpenStyle().setShowType(ShowType.Modal);
                param.setFormId("rim_chose_invoice_class");
                CloseCallBack closeCallBack = new CloseCallBack(this, "editclass_callback");
                param.setCloseCallBack(closeCallBack);
                String cacheMainIds = getView().getPageCache().get("cache_mainIds");
                String cacheUncheckIds = getView().getPageCache().get("cache_uncheckIds");
                JSONArray mainIds = JSONArray.parseArray(cacheMainIds);
                JSONArray uncheckIds = JSONArray.parseArray(cacheUncheckIds);
                param.setCustomParam("mainIds", mainIds);
                param.setCustomParam("uncheckIds", uncheckIds);
                FpzsAnonymousUserService.addEventCode(param, getView().getPageId());
                getView().showForm(param);
            }
        } else if ("clickX".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(boxResult)) {
                // The flag is written before the view closes, so it is already in the page cache
                // while the close is handled.
                getPageCache().put("returnDataToParent", "1");
                this.getView().close();
            }
        }
    }


    /**
     * @Description 清空已导入或未导入发票列表
     * @Return void
     * @Param [eventArgs]
     **/
    private void clearInvoiceTable(String eventArgs) {
        JSONObject json = JSON.parseObject(eventArgs);
        String tableId = json.getString("tableId");
        // Any tableId containing "error" anywhere counts as the error table, so "tab_error_list"
        // maps to error. Every other id counts as import.
        String tableType = tableId.indexOf("error") >= 0 ? "error" : "import";

        //剩余列表结果缓存
        JSONObject dataJson = FpzsMainService.getInvoiceDataCache(getView().getPageId());
        JSONArray invoiceVerifyData2 = new JSONArray();
        List<String> deleteSerialNos = new ArrayList<>(16);
        if (dataJson != null) {
            // Entries are dropped through the iterator. Removing them through the map during the
            // loop could throw ConcurrentModificationException.
            Iterator<Map.Entry<String, Object>> iterator = dataJson.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                String key = entry.getKey();
                JSONObject obj = dataJson.getJSONObject(key);
                Boolean filterFlag = FpzsMainService.isFilter(obj);
                String serialNo = obj.getString("serialNo");
                //按表格类型移除对应列表的发票
                if ("error".equals(tableType) && filterFlag) {
                    invoiceVerifyData2.add(obj);
                    iterator.remove();
                    if (StringUtils.isNotEmpty(serialNo)) {
                        // Removed invoices without a serial number still go to the verify result,
                        // but they are not passed to removeDeletedInvoiceCache.
                        deleteSerialNos.add(serialNo);
                    }
                }
                if ("import".equals(tableType) && !filterFlag) {
                    invoiceVerifyData2.add(obj);
                    iterator.remove();
                    if (StringUtils.isNotEmpty(serialNo)) {
                        deleteSerialNos.add(serialNo);
                    }
                }
            }
            // Runs in order: drop the deleted serials, store the remaining invoices, store the
            // removed ones, then refresh. With no cached data nothing is saved and nothing is
            // refreshed.
            removeDeletedInvoiceCache(deleteSerialNos);

            saveInvoiceDataCache(dataJson.toJSONString());
            saveVerifyResult(invoiceVerifyData2);
            showFlex();
        }

    }

    /**
     * 获取选择行数据
     *
     * @param tableId 表格id
     * @return 发票数组
     */
    private JSONArray getSelectedCardInvoice(String tableId) {
        JSONArray array = new JSONArray();
        // A tableId that is empty or ends in neither "import" nor "error" returns an empty array
        // without any tip.
        if (StringUtils.isNotEmpty(tableId) && tableId.endsWith("import")) {
            CardEntry importCardEntry = (CardEntry) this.getControl("invoice_card_entry");
            int[] importSelectedRows = importCardEntry.getSelectRows();
            if (importSelectedRows == null || importSelectedRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要删除的发票", "FpzsMainPlugin_123", "imc-rim-formplugin"),
                        2000);
                return array;
            }
            for (int i = 0; i < importSelectedRows.length; i++) {
                // Each selected row must hold a serial number, since toString on a null value
                // throws.
                String serialNo = this.getModel().getValue("import_serial_no", importSelectedRows[i]).toString();
                array.add(serialNo);
            }
        } else if (StringUtils.isNotEmpty(tableId) && tableId.endsWith("error")) {
            CardEntry errorCardEntry = (CardEntry) this.getControl("error_invoice_card_entry");
            int[] errorSelectedRows = errorCardEntry.getSelectRows();
            if (errorSelectedRows == null || errorSelectedRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要删除的发票", "FpzsMainPlugin_123", "imc-rim-formplugin"),
                        2000);
                return array;
            }
            for (int i = 0; i < errorSelectedRows.length; i++) {
                String serialNo = this.getModel().getValue("error_serial_no", errorSelectedRows[i]).toString();
                array.add(serialNo);
            }
        }
        return array;
    }

    /**
     * 影像识别页面卡片删除
     *
     * @param tableId 表格id
     * @param array   待删除发票流水号，为空时取选中行
     */
    private void deleteCardInvoiceRow(String tableId, JSONArray array) {
        // An empty array falls back to the selected rows. When no rows are selected, a tip is
        // shown and nothing is deleted.
        if (array == null || array.size() == 0) {
            array = getSelectedCardInvoice(tableId);
        }
        DynamicObjectCollection invoiceCardDatas = this.getModel().getEntryEntity("invoice_card_entry");
        DynamicObjectCollection errorInvoiceCardDatas = this.getModel().getEntryEntity("error_invoice_card_entry");
        // Only the entry matching the tableId suffix is touched. The other card entry keeps its
        // rows.
        if (!CollectionUtils.isEmpty(invoiceCardDatas) && StringUtils.isNotEmpty(tableId)
                && tableId.endsWith("import")) {
            List<Integer> importIndexList = new ArrayList<>(invoiceCardDatas.size());
            int i = 0;
            for (DynamicObject invoiceCardData : invoiceCardDatas) {
                if (null == invoiceCardData) {
                    continue;
                }
                String importSerialNo = invoiceCardData.getString("import_serial_no");
                if (array.size() > 0 && array.contains(importSerialNo)) {
                    importIndexList.add(i);
                }
                i++;
            }
            // Row indexes are collected first and deleted in one call, so removing a row never
            // shifts the index of a later match.
            if (!CollectionUtils.isEmpty(importIndexList)) {
                int[] importIndex = new int[importIndexList.size()];
                for (int m = 0; m < importIndex.length; m++) {
                    importIndex[m] = importIndexList.get(m);
                }
                this.getView().getModel().deleteEntryRows("invoice_card_entry", importIndex);
            }
        }
        if (!CollectionUtils.isEmpty(errorInvoiceCardDatas) && StringUtils.isNotEmpty(tableId)
                && tableId.endsWith("error")) {
            List<Integer> errorIndexList = new ArrayList<>(errorInvoiceCardDatas.size());
            int i = 0;
            for (DynamicObject errorInvoiceCardData : errorInvoiceCardDatas) {
                if (null == errorInvoiceCardData) {
                    continue;
                }
                if (array.contains(errorInvoiceCardData.getString("error_serial_no"))) {
                    errorIndexList.add(i);
                }
                i++;
            }
            if (!CollectionUtils.isEmpty(errorIndexList)) {
                int[] errorIndex = new int[errorIndexList.size()];
                for (int m = 0; m < errorIndex.length; m++) {
                    errorIndex[m] = errorIndexList.get(m);
                }
                this.getView().getModel().deleteEntryRows("error_invoice_card_entry", errorIndex);
            }
        }
    }

}
