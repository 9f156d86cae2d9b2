package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CurrencyUtils;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;

/**
 * Form plugin for the invoice import page: it keeps the imported, error and attachment tables and
 * their summary labels in step with the per-page invoice cache.
 */
public class FpzsMainPlugin extends LicenseFormPlugin implements RowClickEventListener, UploadListener, TabSelectListener {
    private static Log logger = LogFactory.getLog(FpzsMainPlugin.class);


    /**
     * Recounts every cached invoice into import and error totals and refreshes all summary labels.
     * Counts and sums are split by FpzsMainService.isFilter, and currencies are tracked per side
     * because amounts in different currencies cannot be added into one figure.
     */
    private void calculationSum() {
        JSONObject cacheJson = FpzsMainService.getInvoiceDataCache(getView().getPageId());
        BigDecimal importAmount = BigDecimal.ZERO;
        BigDecimal importTaxAmount = BigDecimal.ZERO;
        BigDecimal errorAmount = BigDecimal.ZERO;
        BigDecimal errorTaxAmount = BigDecimal.ZERO;
        int errorTotal = 0;
        int importTotal = 0;
        Set<Long> currencyIds = new HashSet<>();
        Set<Long> importCurrencyIds = new HashSet<>();
        Set<Long> errorCurrencyIds = new HashSet<>();
        String invoiceType = "";
        if (cacheJson != null) {
            Iterator<String> iterator = cacheJson.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject obj = cacheJson.getJSONObject(key);
                BigDecimal objTotalAmount = BigDecimal.ZERO;
                BigDecimal objTotalTaxAmount = BigDecimal.ZERO;
                // Invoices whose type carries no currency are counted under this default currency.
                Long currencyId =CurrencyUtils.FpzsMainService_100_id;
                // A value that cannot be parsed leaves that invoice's amounts at zero, but the
                // invoice is still counted below.
                try {
                    objTotalAmount = BigDecimalUtil.transDecimal(obj.getBigDecimal("totalAmount"));
                    objTotalTaxAmount = BigDecimalUtil.transDecimal(obj.getBigDecimal("totalTaxAmount"));
                } catch (Exception e) {
                    logger.info("合计金额计算失败,格式不正确:" + obj.get("totalAmount") + "," + obj.get("totalTaxAmount"));
                }
                invoiceType = obj.getString("invoiceType");
                // The currency is read from the invoice only when its type, numeric or by the AWS
                // type code, carries one.
                if (InputInvoiceTypeEnum.containCurrencyId(BigDecimalUtil.transDecimal(invoiceType).longValue()) || InputInvoiceTypeEnum.containCurrencyIdByAwsType(invoiceType)) {
                    currencyId = obj.getLong("currencyId");
                }
                currencyIds.add(currencyId);
                if (FpzsMainService.isFilter(obj)) {
                    errorTotal++;
                    errorAmount = errorAmount.add(objTotalAmount);
                    errorTaxAmount = errorTaxAmount.add(objTotalTaxAmount);
                    errorCurrencyIds.add(currencyId);
                } else {
                    importTotal++;
                    importAmount = importAmount.add(objTotalAmount);
                    importTaxAmount = importTaxAmount.add(objTotalTaxAmount);
                    importCurrencyIds.add(currencyId);
                }
            }
        }
        int attachTotal = this.getModel().getEntryRowCount("attach_grid_entry");
        Label labelapImportMsgCount = (Label)this.getView().getControl("labelap_import_msg_count");
        Label labelapErrorMsgCount = (Label)this.getView().getControl("labelap_error_msg_count");
        Label labelapAttachMsgCount = (Label)this.getView().getControl("labelap_attach_msg_count");
        String showOversea = this.getView().getPageCache().get("showOversea");
        // Two-decimal template first; the precision checks further down may overwrite these texts.
        String text = ResManager.loadKDString("共%1$s张,价税合计：%2$s元，税额：%3$s元。","FpzsMainPlugin_151","imc-rim-formplugin",new Object[0]);
        // When showOversea is "true", the template without the currency word is used.
        if ("true".equals(showOversea)) {
            text = ResManager.loadKDString("共%1$s张,价税合计：%2$s，税额：%3$s。","FpzsMainPlugin_165","imc-rim-formplugin",new Object[0]);
        }
        labelapImportMsgCount.setText(String.format(text, importTotal, BigDecimalUtil.format(importAmount,"###,##0.00"), BigDecimalUtil.format(importTaxAmount,"###,##0.00")));
        labelapErrorMsgCount.setText(String.format(text, errorTotal, BigDecimalUtil.format(errorAmount,"###,##0.00"), BigDecimalUtil.format(errorTaxAmount,"###,##0.00")));
        labelapAttachMsgCount.setText(String.format(ResManager.loadKDString("共%s份。","FpzsMainPlugin_152","imc-rim-formplugin",new Object[0]), attachTotal));
        Label labelapInvTotal = (Label)this.getView().getControl("labelap_inv_total");
        Label labelapInvamountTotal = (Label)this.getView().getControl("labelap_invamount_total");
        Label labelapInvtaxTotal = (Label)this.getView().getControl("labelap_invtax_total");
        Label labelapAttachTotal = (Label)this.getView().getControl("labelap_attach_total");
        // Grand total of both sides, e.g. 3 imported plus 2 errors shows "5".
        labelapInvTotal.setText(importTotal +errorTotal+ "");
        // The pattern groups thousands and keeps two decimals; it is replaced below when a single
        // currency has another precision.
        labelapInvamountTotal.setText(BigDecimalUtil.format(importAmount.add(errorAmount),"###,##0.00"));
        labelapInvtaxTotal.setText(BigDecimalUtil.format(errorTaxAmount.add(importTaxAmount),"###,##0.00"));
        labelapAttachTotal.setText(attachTotal + "");
        logger.info("发票助手currencyIds:{}, importCurrencyIds:{}, errorCurrencyIds:{}", currencyIds, importCurrencyIds, errorCurrencyIds);
        // Mixed currencies give no meaningful sum, so the amount and tax labels are hidden.
        if (currencyIds.size() > 1) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "labelap3", "labelap_invamount_total", "labelap5", "labelap6", "labelap_invtax_total", "labelap8" });
        } else {
            Long currencyId = CurrencyUtils.FpzsMainService_100_id;
            // With an empty cache the set is empty and the default currency stays in effect.
            if (currencyIds.size() == 1) {
                currencyId = currencyIds.iterator().next();
                Integer precision = CurrencyUtils.getAmtPrecision(currencyId);
                if (precision != 2) {
                    String formatByPrecision = CurrencyUtils.getDeliFormatByPrecision(precision);
                    labelapInvamountTotal.setText(BigDecimalUtil.format(importAmount.add(errorAmount), formatByPrecision));
                    labelapInvtaxTotal.setText(BigDecimalUtil.format(errorTaxAmount.add(importTaxAmount), formatByPrecision));
                }
            }
            // Re-shown explicitly because an earlier pass with mixed currencies may have hidden
            // them.
            this.getView().setVisible(Boolean.TRUE, new String[] { "labelap3", "labelap_invamount_total", "labelap6", "labelap_invtax_total" });
            // labelap5 and labelap8 appear only when the sole currency is the default one.
            if (currencyId != null && currencyId.equals(CurrencyUtils.FpzsMainService_100_id)) {
                this.getView().setVisible(Boolean.TRUE, new String[] { "labelap5", "labelap8" });
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[] { "labelap5", "labelap8" });
            }
        }
        // A side with mixed currencies shows only its invoice count. A side with a single currency
        // of non-two precision is reformatted to that precision.
        if (importCurrencyIds.size() > 1) {
            String countText = ResManager.loadKDString("共%s张","FpzsMainPlugin_169","imc-rim-formplugin",new Object[0]);
            labelapImportMsgCount.setText(String.format(countText, importTotal));
        } else if (importCurrencyIds.size() == 1) {
            Long importCurrencyId = importCurrencyIds.iterator().next();
            Integer precision = CurrencyUtils.getAmtPrecision(importCurrencyId);
            if (precision != 2) {
                String formatByPrecision = CurrencyUtils.getDeliFormatByPrecision(precision);
                labelapImportMsgCount.setText(String.format(text, importTotal, BigDecimalUtil.format(importAmount, formatByPrecision), BigDecimalUtil.format(importTaxAmount, formatByPrecision)));
            }
        }
        if (errorCurrencyIds.size() > 1) {
            // This reassignment happens only in this branch, so the else branch still formats with
            // the full template.
            text = ResManager.loadKDString("共%s张","FpzsMainPlugin_169","imc-rim-formplugin",new Object[0]);
            labelapErrorMsgCount.setText(String.format(text, errorTotal));
        } else if (errorCurrencyIds.size() == 1) {
            Long errorCurrencyId = errorCurrencyIds.iterator().next();
            Integer precision = CurrencyUtils.getAmtPrecision(errorCurrencyId);
            if (precision != 2) {
                String formatByPrecision = CurrencyUtils.getDeliFormatByPrecision(precision);
                labelapErrorMsgCount.setText(String.format(text, errorTotal, BigDecimalUtil.format(errorAmount, formatByPrecision), BigDecimalUtil.format(errorTaxAmount, formatByPrecision)));
            }
        }
    }

    /**
     * Returns the number of all cached invoices, import and error together, or 0 when there is no
     * cache.
     */
    private int calculationNowImportSum() {
        JSONObject cacheJson = FpzsMainService.getInvoiceDataCache(getView().getPageId());
        int errorTotal = 0;
        int importTotal = 0;
        String invoiceType = "";
        if (cacheJson != null) {
            Iterator<String> iterator = cacheJson.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject obj = cacheJson.getJSONObject(key);
                if (FpzsMainService.isFilter(obj)) {
                    errorTotal++;
                } else {
                    importTotal++;
                }
            }
        }
        return importTotal + errorTotal;
    }

    /**
     * type "error" or "import" selects the entry. Any other type skips the entry clearing but is
     * still sent to the custom control.
     */
    private void operateCustomTable(String type, String operate) {
        String entryId = null;
        if ("error".equals(type)) {
            entryId = "error_invoice_card_entry";
        } else if ("import".equals(type)) {
          entryId = "invoice_card_entry";
        }
        // Clears the model rows first, then tells the front-end table with the same id to empty
        // itself.
        if (entryId != null && "clearTable".equals(operate)) {
            getModel().deleteEntryData(entryId);
            JSONObject table = new JSONObject();
            table.put("tableId", getTableId(type));
            clearInvoiceTable(table.toJSONString());
        }
        String invoiceModel = this.getView().getPageCache().get("invoice_list_model");
        if (!StringUtils.isEmpty(invoiceModel) && "card".equals(invoiceModel)) {
            // In card mode a row delete is done on the server: the rows are removed, the cache is
            // updated, and the grid and cards are rebuilt from the cache read back. The early
            // return means the custom control gets no message.
            if ("deleteRow".equals(operate)) {
                JSONArray array = getSelectedCardInvoice(getTableId(type));
                deleteCardInvoiceRow(getTableId(type), array);
                updateInvoiceCache(array);
                JSONObject data = FpzsMainService.getInvoiceDataCache(getView().getPageId());
                FpzsMainService.updateInvoiceGrid(this,data);
                updateInvoiceCard(data);
                showFlex();
                return;
            }
        }
        CustomControl control = (CustomControl)this.getControl(getCustomId(type));
        JSONObject map = new JSONObject();
        map.put("operate", operate);
        map.put("tableId", getTableId(type));
        // The timestamp makes every payload distinct, so repeating the same operation still sends
        // new data.
        map.put("time", System.currentTimeMillis());
        control.setData(map);
    }

    /**
     * 批量修改所选发票的标签
     * */
    private void editClass(String eventArgs){
        this.getView().setEnable(Boolean.TRUE, "edit_class");
        // "rows" holds the import serial numbers of the selected invoices.
        JSONObject json = JSON.parseObject(eventArgs);
        JSONArray array = json.getJSONArray("rows");
        if (CollectionUtils.isEmpty(array)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择记录", "FpzsMainPlugin_148", "imc-rim-formplugin", new Object[0]), 2000);
        }else {
            DynamicObjectCollection invoiceCardDatas = (DynamicObjectCollection)this.getModel().getEntryEntity("invoice_card_entry");
            List<String> serialNoList = new ArrayList<>(invoiceCardDatas.size());
            for (DynamicObject invoiceCardData : invoiceCardDatas) {
                if (invoiceCardData == null){
                    continue;
                }
                String importSerialNo = invoiceCardData.getString("import_serial_no");
                // Only serial numbers that still have a row in the imported card entry are kept.
                if (array.size()>0 && array.contains(importSerialNo)){
                    serialNoList.add(importSerialNo);
                }
            }
            if (!CollectionUtils.isEmpty(serialNoList)){
                DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id, check_status, mul_class", new QFilter[]{new QFilter("serial_no", "in", serialNoList)});
                beginEdit(invoices);
            }
        }
    }

    /**
     * Splits the invoices by check status and opens the tag editor. If any invoice already has
     * tags, the user must confirm first.
     */
    private void beginEdit(DynamicObject[] invoices){
        if (invoices == null){
            return;
        }
        boolean flag = false;
        List<String> mainIds = Lists.newArrayList();
        List<String> uncheckIds = Lists.newArrayList();
        List<String> ids = Lists.newArrayList();

        for (DynamicObject invoice : invoices) {
            // Only check_status "1" goes to mainIds; every other status goes to uncheckIds.
            if ("1".equals(invoice.getString("check_status"))){
                mainIds.add(invoice.getString("id"));
            }else {
                uncheckIds.add(invoice.getString("id"));
            }
            DynamicObjectCollection mul_class = invoice.getDynamicObjectCollection("mul_class");
            if (!CollectionUtils.isEmpty(mul_class)){
                for (DynamicObject obj : mul_class) {
                    DynamicObject sysOrg = (DynamicObject) obj.getDynamicObject("fbasedataid");
                    ids.add(sysOrg.getPkValue()+"");
                }
                flag = true;
            }
        }
        if (flag){
            //二次弹窗
            this.getView().getPageCache().put("cache_mainIds",JSON.toJSONString(mainIds));
            this.getView().getPageCache().put("cache_uncheckIds",JSON.toJSONString(uncheckIds));
            Map<Integer, String> confirmBtnNameMaps = new HashMap<>(2);
            confirmBtnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "FpzsMainPlugin_146", "imc-rim-formplugin", new Object[0]));
            confirmBtnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "FpzsMainPlugin_147", "imc-rim-formplugin", new Object[0]));
            this.getView().showConfirm(ResManager.loadKDString("所选发票已有发票标签，请确认是否修改？", "FpzsMainPlugin_163", "imc-rim-formplugin", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Delete, new ConfirmCallBackListener("editclass_callback"), confirmBtnNameMaps);
        }else {
            // No invoice has tags yet, so the editor opens directly with the ids passed as
            // parameters. It returns through the same "editclass_callback" key as the confirm.
            FormShowParameter param = new FormShowParameter();
            param.getOpenStyle().setShowType(ShowType.Modal);
            FpzsAnonymousUserService.addEventCode(param, this.getView().getPageId());
            param.setFormId("rim_chose_invoice_class");
            CloseCallBack closeCallBack = new CloseCallBack(this, "editclass_callback");
            param.setCloseCallBack(closeCallBack);
            param.setCustomParam("mainIds",mainIds);
            param.setCustomParam("uncheckIds",uncheckIds);
            this.getView().showForm(param);
        }
    }

    /**
     * The page id prefix keeps table ids unique per page, e.g. page id plus "error".
     */
    private String getTableId(String type) {
        return this.getView().getPageId() + type;
    }

    /**
     * Gives "customcontrol_import" or "customcontrol_error".
     */
    private String getCustomId(String type) {
        return "customcontrol_" + type;
    }
}
