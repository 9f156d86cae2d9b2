package kd.imc.rim.formplugin.fpzs;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import org.apache.commons.lang3.StringUtils;

public class FpzsMainPlugin extends LicenseFormPlugin implements RowClickEventListener, UploadListener, TabSelectListener {

    private static Log logger = LogFactory.getLog(FpzsMainPlugin.class);


    private void showAttachEdit() {
        FormShowParameter param = new FormShowParameter();

        Map<String, Object> customParams = new HashMap<>(8);
        int attachIndex = -1;
        String attachModel = getView().getPageCache().get("attach_list_model");
        if (StringUtils.isEmpty(attachModel)) {
            attachIndex = getModel().getEntryCurrentRowIndex("attach_grid_entry");
        } else {
            attachIndex = getModel().getEntryCurrentRowIndex("attach_card_entry");
        }
        // The row is always read from the grid entry, even when the index comes from the card
        // entry, so both entries must keep the same rows at the same indexes. The delete paths
        // below remove matching indexes from both for this reason.
        DynamicObject obj = getModel().getEntryRowEntity("attach_grid_entry", attachIndex);
        customParams.put("attach_name", obj.getString("attach_name"));
        customParams.put("attach_remark", obj.getString("attach_remark"));
        customParams.put("file_extension", obj.get("file_extension"));
        Date uploadDate = obj.getDate("upload_date");
        customParams.put("update_time", uploadDate);
        customParams.put("attach_type", obj.get("attach_type"));
        customParams.put("attachid", obj.getLong("attachid"));
        customParams.put("url", obj.getString("attach_path"));
        customParams.put("attach_category", obj.getString("attach_categoryid"));
        // The edit form closes back into this plugin under the callback id "rim_fpzs_attach_edit",
        // which is also the id of the form being opened.
        FpzsAnonymousUserService.addEventCode(customParams, getView().getPageId());
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_fpzs_attach_edit");
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_fpzs_attach_edit");
        param.setCloseCallBack(closeCallBack);
        getView().showForm(param);
    }

    /**
     * Applies the values returned by the attach edit form to the current attachment row, then to
     * the page's attachment cache. The row is found the same way as when the form was opened.
     */
    private void updateAttachData(Map<String, Object> returnData) {
        int attachIndex = getCurrentAttachIndex();
        Object attachName = returnData.get("attach_name");
        Object remark = returnData.get("attach_remark");
        Object attachCategory = returnData.get("attach_category");
        getModel().setValue("attach_name", attachName, attachIndex);
        getModel().setValue("attach_type", returnData.get("attach_type"), attachIndex);
        getModel().setValue("attach_remark", remark, attachIndex);
        // The full category goes into the grid and id fields, and the simplified value into
        // "attach_category". Both views of the row are updated from one result.
        getModel().setValue("attach_category_grid", returnData.get("attach_category"), attachIndex);
        getModel().setValue("attach_category", returnData.get("attach_category_simplify"), attachIndex);
        getModel().setValue("attach_name_grid", returnData.get("attach_name"), attachIndex);
        getModel().setValue("attach_categoryid", returnData.get("attach_category"), attachIndex);

        JSONObject attachInfo = new JSONObject();
        attachInfo.put("attach_name", attachName);
        attachInfo.put("remark", remark);
        attachInfo.put("attach_category", attachCategory);
        attachInfo.put("attach_categoryid", attachCategory);
        // The category is written under three key spellings because cached entries may be read by
        // any of them. updateAttachCache writes all three the same way.
        attachInfo.put("attach_category_id", attachCategory);
        // The attachment id is the only key used to match this change against the cached entries.
        attachInfo.put("id", getModel().getValue("attachid", attachIndex));
        JSONArray updatedAttachArray = new JSONArray();
        updatedAttachArray.add(attachInfo);
        updateAttachCache(updatedAttachArray);
    }

    /**
     * 更新缓存附件文件信息
     *
     * @param newAttachArray
     */
    private void updateAttachCache(JSONArray newAttachArray) {
        String pageId = getView().getPageId();
        JSONArray attachDataCache = FpzsMainService.getAttachDataCache(pageId);
        if (attachDataCache == null || attachDataCache.size() == 0 || newAttachArray == null
                || newAttachArray.size() == 0) {
            return;
        }
        Boolean isUpdated = Boolean.FALSE;
        for (int i = 0; i < attachDataCache.size(); i++) {
            JSONObject oldAttachInfo = attachDataCache.getJSONObject(i);
            Long oldId = oldAttachInfo.getLong("id");
            for (int j = 0; j < newAttachArray.size(); j++) {
                JSONObject newAttachInfo = newAttachArray.getJSONObject(j);
                Long newId = newAttachInfo.getLong("id");
                if (!oldId.equals(newId)) {
                    continue;
                }
                String attachName = newAttachInfo.getString("attach_name");
                Long attachCategoryId = newAttachInfo.getLong("attach_category");
                String remark = newAttachInfo.getString("remark");
                if (!StringUtils.isEmpty(attachName)) {
                    oldAttachInfo.put("attach_name", attachName);
                }
                if (!StringUtils.isEmpty(remark)) {
                    oldAttachInfo.put("remark", remark);
                }
                if (!ObjectUtils.isEmpty(attachCategoryId)) {
                    oldAttachInfo.put("attach_category", attachCategoryId);
                    oldAttachInfo.put("attach_category_id", attachCategoryId);
                    oldAttachInfo.put("attach_categoryid", attachCategoryId);
                }
                isUpdated = Boolean.TRUE;
                // Each cached entry takes at most the first matching change.
                break;
            }
        }
        if (isUpdated) {
            FpzsMainService.setAttachDataCache(pageId, attachDataCache.toJSONString());
        }
    }

    /**
     * An empty "attach_list_model" page cache value means list (grid) mode. Any other value
     * selects the card entry.
     */
    private int getCurrentAttachIndex() {
        String attachModel = getView().getPageCache().get("attach_list_model");
        int attachIndex = -1;
        if (StringUtils.isEmpty(attachModel)) {
            attachIndex = getModel().getEntryCurrentRowIndex("attach_grid_entry");
        } else {
            attachIndex = getModel().getEntryCurrentRowIndex("attach_card_entry");
        }
        return attachIndex;
    }

    /**
     * Replaces a cached invoice after it has been edited. The serial number may change, so the
     * entry is stored under the new key and the old key is dropped.
     */
    private void updateInvoiceData(Map<String, Object> returnData) {
        JSONObject dataJson = FpzsMainService.getInvoiceDataCache(getView().getPageId());
        if (dataJson == null) dataJson = new JSONObject();
        JSONObject invoice = (JSONObject) returnData.get("invoice");
        String oldSerialNo = (String) returnData.get("oldSerialNo");
        String newSerialNo = invoice.getString("serialNo");
        JSONObject oldInvoice = dataJson.getJSONObject(oldSerialNo);
        // 保留原上传顺序
        if (oldInvoice != null) {
            Long uploadSeq = BigDecimalUtil.transDecimal(oldInvoice.get("uploadSeq")).longValue();
            // A negative sequence is not copied over, so the edited invoice keeps whatever
            // uploadSeq it came back with.
            if (uploadSeq >= 0) {
                invoice.put("uploadSeq", uploadSeq);
            }
        }

        // The new key is put before the old key is removed. When the serial number is unchanged,
        // the put alone replaces the entry and nothing is removed.
        dataJson.put(newSerialNo, invoice);
        if (!newSerialNo.equals(oldSerialNo)) {
            dataJson.remove(oldSerialNo);
        }
        saveInvoiceDataCache(dataJson.toJSONString());
        Long mainId = invoice.getLong("mainId");
        Long unCheckId = invoice.getLong("unCheckId");
        // An unchecked-invoice id takes priority over the main id when reselecting the edited
        // invoice.
        if (unCheckId != null) {
            showSelectInvoice(null, Stream.of(unCheckId).collect(Collectors.toList()), null);
        } else {
            showSelectInvoice(Stream.of(mainId).collect(Collectors.toList()), null, null);
        }
    }

    private void deleteCurrentEntry(String entryId) {
        int attachIndex = getModel().getEntryCurrentRowIndex(entryId);
        // Deleting from the attachment grid also deletes the stored rim_attach record and the card
        // row at the same index, then recomputes the totals. Other entries only lose the row.
        if ("attach_grid_entry".equals(entryId)) {
            Object attachid = getModel().getValue("attachid", attachIndex);
            if (attachid != null) {
                Long attachId = Long.valueOf(attachid.toString());
                QFilter deleteFilter = new QFilter("id", "=", attachId);
                DeleteServiceHelper.delete("rim_attach", deleteFilter.toArray());
            }
            getModel().deleteEntryRow(entryId, attachIndex);
            getModel().deleteEntryRow("attach_card_entry", attachIndex);
            calculationSum();
        } else {
            getModel().deleteEntryRow(entryId, attachIndex);
        }
    }

    private void showDeleteConfirm(String confirmMsg, String callBackId) {
        // Button captions are keyed by MessageBoxResult values. The callBackId is how the confirm
        // handler tells which delete was answered.
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "FpzsMainPlugin_146", "imc-rim-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "FpzsMainPlugin_147", "imc-rim-formplugin"));
        getView().showConfirm(confirmMsg, "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(callBackId), btnNameMaps);
    }


    /**
     * With clear set, every row of the entry is removed and the page's attachment cache is
     * dropped. Otherwise only the selected rows are removed, and only their attachments are
     * filtered out of the cache.
     */
    private void deleteEntryData(String entryId, boolean clear) {
        String pageId = getView().getPageId();
        if (clear) {
            if ("attach_grid_entry".equals(entryId)) {
                // Relations must be deleted before deleteEntryData, because deleteAttachRelation
                // reads attachid and serial_no3 from the grid rows.
                List<String> deleteAttachIds = deleteAttachRelation(Boolean.TRUE, null);
                refreshAttachKeyCache(deleteAttachIds);
            }
            getModel().deleteEntryData(entryId);
            FpzsMainService.removeAttachDataCache(pageId);
        } else {
            EntryGrid entryGrid = getControl(entryId);
            int[] selectRows = entryGrid.getSelectRows();
            if ("attach_grid_entry".equals(entryId)) {
                selectRows = getSelectedRows("attach_grid_entry");
            }
            if (selectRows == null || selectRows.length < 1) {
                getView().showTipNotification(ResManager.loadKDString("请先选择记录", "FpzsMainPlugin_148", "imc-rim-formplugin"), 2000);
            } else {
                List<String> deleteAttachIds = new ArrayList<>(selectRows.length);
                if ("attach_grid_entry".equals(entryId)) {
                    deleteAttachIds = deleteAttachRelation(Boolean.FALSE, selectRows);
                    refreshAttachKeyCache(deleteAttachIds);
                }
                // Rows are deleted after deleteAttachRelation has read them by index. Reversing
                // the order would read shifted or missing rows.
                getModel().deleteEntryRows(entryId, selectRows);
                //删除缓存里相关的文件信息
                JSONArray attachDataCache = FpzsMainService.getAttachDataCache(pageId);
                List<String> finalDeleteAttachIds = deleteAttachIds;
                JSONArray newAttachDataCache = attachDataCache.stream().filter(f -> {
                    JSONObject attachInfo = (JSONObject) f;
                    // Ids are compared as strings, looked up under "attach_id" first and then
                    // "id". For entries other than the attachment grid the id list is empty, so
                    // every cached item is kept.
                    String attach_id = (String) CommonUtils.getJsonValue(attachInfo, String.class, new String[]{"attach_id", "id"});
                    if (!finalDeleteAttachIds.contains(attach_id)) {
                        return true;
                    }
                    return false;
                }).collect(Collectors.toCollection(JSONArray::new));
                FpzsMainService.setAttachDataCache(pageId, newAttachDataCache.toJSONString());
            }
        }
        calculationSum();
    }

    /**
     * Removes deleted attachment ids from the bill's attachment cache. When the page has no custom
     * params, the literal "billId" is used as the bill key, with no entity or resource.
     */
    private void refreshAttachKeyCache(List<String> deleteAttachIds) {
        if (deleteAttachIds == null || deleteAttachIds.isEmpty()) return;
        Map<String, Object> param = FpzsMainService.getCustomParam(this);
        String billId = "billId";

        if (!CollectionUtils.isEmpty(param)) {
            Object billIdObj = param.get("billId");
            if (billIdObj != null) {
                billId = billIdObj.toString();
            }
            String entityId = (String) param.get("entityId");
            String resource = (String) param.get("resource");
            new AttachQueryService().removeFpzsAttachCache(billId, entityId, resource, deleteAttachIds);
        } else {
            new AttachQueryService().removeFpzsAttachCache(billId, null, null, deleteAttachIds);
        }
    }

    /**
     * Same keying as refreshAttachKeyCache, applied to pushed invoices by serial number. An empty
     * or null list does nothing.
     */
    private void removeDeletedInvoiceCache(List<String> deleteSerialNos) {
        if (deleteSerialNos == null || deleteSerialNos.isEmpty()) return;
        Map<String, Object> param = FpzsMainService.getCustomParam(this);
        String billId = "billId";
        String entityId = null;
        String resource = null;
        if (!CollectionUtils.isEmpty(param)) {
            Object billIdObj = param.get("billId");
            if (billIdObj != null) {
                billId = billIdObj.toString();
            }
            entityId = (String) param.get("entityId");
            resource = (String) param.get("resource");
        }
        FpzsMainService.removeFpzsPushInvoices(billId, entityId, resource, deleteSerialNos);
    }

    /**
     * 删除附件关联关系
     *
     * @param isClear
     */
    private List<String> deleteAttachRelation(Boolean isClear, int[] selectRows) {
        List<String> deleteAttachIds = new ArrayList<>(16);
        List<String> deleteAttachSerialNos = new ArrayList<>(16);
        if (isClear || selectRows == null) {
            int count = getModel().getEntryRowCount("attach_grid_entry");
            for (int i = 0; i < count; i++) {
                DynamicObject dynamicObject = getView().getModel().getEntryEntity("attach_grid_entry").get(i);
                deleteAttachIds.add(dynamicObject.getString("attachid"));
                Object serialNoObj = getModel().getValue("serial_no3", i);
                if (serialNoObj != null && !"".equals(serialNoObj)) {
                    deleteAttachSerialNos.add(serialNoObj.toString());
                }
            }
        } else {
            for (int i = 0; i < selectRows.length; i++) {
                deleteAttachIds.add(getModel().getValue("attachid", selectRows[i]).toString());
                Object serialNoObj = getModel().getValue("serial_no3", selectRows[i]);
                if (serialNoObj != null && !"".equals(serialNoObj)) {
                    deleteAttachSerialNos.add(serialNoObj.toString());
                }
            }
        }
        Map<String, Object> param = FpzsMainService.getCustomParam(this);
        String billId = "billId";
        if (!CollectionUtils.isEmpty(param)) {
            billId = (String) param.get("billId");
        }
        QFilter serialNoFilter = new QFilter("relation_id", "in", deleteAttachSerialNos);
        QFilter deleteFilter = new QFilter("attach_id", "in", deleteAttachIds);
        QFilter relationTypeFilter = new QFilter("relation_type", "=", "3");
        // The filters are combined, so a relation is deleted only if its attach id and relation id
        // are both in the lists and its type is "3".
        DeleteServiceHelper.delete("rim_attach_relation", new QFilter[]{deleteFilter, serialNoFilter, relationTypeFilter});
        // The card entry loses the same rows as the grid to keep the two aligned by index.
        if (isClear) {
            getModel().deleteEntryData("attach_card_entry");
        } else {
            getModel().deleteEntryRows("attach_card_entry", selectRows);
        }
        return deleteAttachIds;
    }

    private void showFlex() {
        int attachCount = getModel().getEntryRowCount("attach_grid_entry");
        String tab = "tab_invoice";
        // Falls back to the invoice tab when no tab has been selected yet. The tab name is
        // compared case-insensitively.
        if (null != getPageCache().get("tabSelect")) {
            tab = getPageCache().get("tabSelect");
        }
        if (tab.equalsIgnoreCase("tab_invoice") || tab.equalsIgnoreCase("tab_oversea")) {
            showInvoiceFlex(tab);
        } else if (tab.equalsIgnoreCase("tab_attach")) {
            // 附件入口
            showAttachFlex(attachCount);
        } else if (tab.equalsIgnoreCase("tab_oversea")) {
            showInvoiceFlex(tab);
        }
        calculationSum();
    }

    private void showInvoiceFlex(String tab) {
        int importCount = 0;
        int errorCount = 0;
        JSONObject dataJson = FpzsMainService.getInvoiceDataCache(getView().getPageId());
        logger.info("scannerProcess showFlex dataJson : " + dataJson);
        if (dataJson == null) {
            importCount = 0;
            errorCount = 0;
        } else {
            Set<String> keySet = dataJson.keySet();
            for (Iterator<String> iterator = keySet.iterator(); iterator.hasNext(); ) {
                String key = iterator.next();
                JSONObject obj = dataJson.getJSONObject(key);
                // Entries that isFilter accepts count as errors. Every other entry counts as
                // imported.
                if (FpzsMainService.isFilter(obj)) {
                    errorCount++;
                    continue;
                }
                importCount++;
            }
        }
        String flex_init_description = ResManager.loadKDString("请从左侧选择导入发票的方式。", "FpzsMainPlugin_149", "imc-rim-formplugin");
        String radioGroup = (String) getModel().getValue("radiogroup");
        getView().setVisible(false, new String[]{"flexpanelap11"});
        if ("tab_oversea".equals(tab)) {
            getView().setVisible(true, new String[]{"flexpanelap14"});
            getView().setVisible(false, new String[]{"flexpanelap1"});
        } else {
            getView().setVisible(true, new String[]{"flexpanelap1"});
            getView().setVisible(false, new String[]{"flexpanelap14"});
        }
        getView().setVisible(false, new String[]{"attach_panel"});
        getView().setVisible(true, new String[]{"radio_flex"});
        getView().setVisible(true, new String[]{"flexpanelap131"});
        getView().setVisible(true, new String[]{"all_invoice"});
        // Radio value "1" shows both panels, "2" only imported invoices and "3" only errors. A
        // panel stays hidden while its count is zero.
        if (importCount > 0 && ("1".equals(radioGroup) || "2".equals(radioGroup))) {
            getView().setVisible(true, new String[]{"advconap_import"});
        } else {
            getView().setVisible(false, new String[]{"advconap_import"});
        }
        if (errorCount > 0 && ("1".equals(radioGroup) || "3".equals(radioGroup))) {
            getView().setVisible(true, new String[]{"advconap_error"});
        } else {
            getView().setVisible(false, new String[]{"advconap_error"});
        }
        // With no invoices at all, the placeholder replaces every list panel whatever the radio
        // choice.
        if (importCount == 0 && errorCount == 0) {
            getView().setVisible(true, new String[]{"flex_init"});
            getView().setVisible(false, new String[]{"all_invoice"});
            getView().setVisible(false, new String[]{"advconap_import"});
            getView().setVisible(false, new String[]{"advconap_error"});
            getView().setVisible(false, new String[]{"attach_panel"});
            getModel().setValue("flex_init_description", flex_init_description);
        } else {
            getView().setVisible(false, new String[]{"flex_init"});
        }
        showInvoiceModel();
    }

    private void showAttachFlex(int attachCount) {
        getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap1", "flexpanelap14"});
        getView().setVisible(new Boolean(true), new String[]{"flexpanelap11"});
        getView().setVisible(Boolean.FALSE, new String[]{"all_invoice"});
        getView().setVisible(Boolean.FALSE, new String[]{"advconap_import"});
        getView().setVisible(Boolean.FALSE, new String[]{"advconap_error"});
        getView().setVisible(Boolean.FALSE, new String[]{"radio_flex"});
        getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap131"});
        // The attachment panel appears only when the grid has rows. Otherwise the placeholder text
        // is shown instead.
        if (attachCount > 0) {
            getView().setVisible(new Boolean(true), new String[]{"attach_panel"});
        }
        String flex_init_description = ResManager.loadKDString("请从左侧选择导入附件的方式。",
                "FpzsMainPlugin_150", "imc-rim-formplugin");
        if (attachCount == 0) {
            getView().setVisible(new Boolean(true), new String[]{"flex_init"});
            getView().setVisible(Boolean.FALSE, new String[]{"attach_panel"});
            getModel().setValue("flex_init_description", flex_init_description);
        } else {
            getView().setVisible(false, new String[]{"flex_init"});
        }
        showAttachModel();
    }

    private void showInvoiceModel() {
        String invoiceModel = (String) getView().getPageCache().get("invoice_list_model");
        Map<String, Object> falseCtrl = new HashMap<>(1);
        // "vi" is set to 1 or 0 through control metadata to show or hide each invoice container.
        // An empty "invoice_list_model" selects the list layout.
        falseCtrl.put("vi", 0);
        Map<String, Object> trueCtrl = new HashMap<>(1);
        trueCtrl.put("vi", 1);
        if (StringUtils.isEmpty(invoiceModel)) {
            getView().updateControlMetadata("list_invoice_flex", trueCtrl);
            getView().updateControlMetadata("error_list_invoice_flex", trueCtrl);
            getView().updateControlMetadata("error_card_invoice_flex", falseCtrl);
            getView().updateControlMetadata("card_invoice_flex", falseCtrl);
        } else {
            getView().updateControlMetadata("list_invoice_flex", falseCtrl);
            getView().updateControlMetadata("error_list_invoice_flex", falseCtrl);
            getView().updateControlMetadata("error_card_invoice_flex", trueCtrl);
            getView().updateControlMetadata("card_invoice_flex", trueCtrl);
        }
    }

    private void showAttachModel() {
        String attachModel = (String) getView().getPageCache().get("attach_list_model");
        if (StringUtils.isEmpty(attachModel)) {
            getView().setVisible(false, new String[]{"picture_attach"});
            getView().setVisible(true, new String[]{"list_attach"});
        } else {
            getView().setVisible(false, new String[]{"list_attach"});
            getView().setVisible(true, new String[]{"picture_attach"});
        }
    }

}
