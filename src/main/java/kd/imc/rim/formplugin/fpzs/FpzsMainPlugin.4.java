package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.multitenant.service.AbstractFpzsPluginService;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import org.apache.commons.lang3.StringUtils;

public class FpzsMainPlugin extends LicenseFormPlugin implements RowClickEventListener, UploadListener, TabSelectListener {

	private static Log logger = LogFactory.getLog(FpzsMainPlugin.class);

    /**
     * 删除发票
     */
	private void deleteInvoiceRow(String eventArgs) {
		// eventArgs must be a JSON object with "tableId" and a "rows" array whose entries are the
		// invoice cache keys to delete.
		JSONObject json = JSON.parseObject(eventArgs);
		String tableId = json.getString("tableId");
		JSONArray array = new JSONArray();
		array = json.getJSONArray("rows");
		if (CollectionUtils.isEmpty(array)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择需要删除的发票","FpzsMainPlugin_123", "imc-rim-formplugin", new Object[0]),2000);
			return;
		}

		// The cache is pruned and re-verified before the card rows are removed, so the grid
		// refresh inside sees only the surviving invoices.
		updateInvoiceCache(array);

		deleteCardInvoiceRow(tableId, array);

		showFlex();
	}

    /**
     * 更新发票缓存
     */
	private void updateInvoiceCache(JSONArray array) {

		JSONObject dataJson = FpzsMainService.getInvoiceDataCache(this.getView().getPageId());

		JSONArray invoiceVerifyData = new JSONArray();

		if (dataJson != null) {
			List<String> deleteSerialNos = new ArrayList<>(array.size());
			for (int i = 0; i < array.size(); i++) {
				// 将列表中删除的发票从缓存中也删除
				JSONObject removeInvoice = dataJson.getJSONObject(array.getString(i));
				// invoiceVerifyData gets one slot per requested key, including keys not found in
				// the cache.
				invoiceVerifyData.add(removeInvoice);
				if (removeInvoice != null) {
					String serialNo = removeInvoice.getString("serialNo");
					if (StringUtils.isNotEmpty(serialNo)) {
						deleteSerialNos.add(serialNo);
					}
				}

				dataJson.remove(array.getString(i));
			}

			// Only non-empty serial numbers of invoices found in the cache are passed on.
			removeDeletedInvoiceCache(deleteSerialNos);

			// Verification and the grid refresh run only while invoices remain. The cache itself
			// is always written back, even as an empty object.
			if (!dataJson.isEmpty()) {
				this.getView().getPageId();
				Map<String, Object> customParam = FpzsMainService.getCustomParam(this);
				VerifyService.verifySequenceNo(customParam, dataJson);
				FpzsMainService.updateInvoiceGrid(this, dataJson);
			}
			saveInvoiceDataCache(dataJson.toJSONString());
			saveVerifyResult(invoiceVerifyData);
		}

	}

    /**
     * 获得发票卡片发票编号
     */
	private String getInvoiceCardSerialNo(String invoiceEntry) {
		String serialNo = null;
		String invoiceModel = this.getView().getPageCache().get("invoice_list_model");
		if (StringUtils.isEmpty(invoiceModel) || !"card".equals(invoiceModel)) {
			return serialNo;
		}
		int rowIndex = this.getModel().getEntryCurrentRowIndex(invoiceEntry);

		if ("invoice_card_entry".equals(invoiceEntry)) {
			serialNo = this.getModel().getValue("import_serial_no", rowIndex).toString();
		} else if ("error_invoice_card_entry".equals(invoiceEntry)) {
			serialNo = this.getModel().getValue("error_serial_no", rowIndex).toString();
		}

		return serialNo;
	}

    /**
     * 获得选中行
     */
	private int[] getSelectedRows(String entryId) {
		if (StringUtils.isEmpty(entryId)) {
			return null;
		}
		int[] selectedAttachRows = null;
		if ("attach_grid_entry".equals(entryId)) {
			String attachModel = this.getView().getPageCache().get("attach_list_model");
			if (StringUtils.isEmpty(attachModel)) {
				EntryGrid entryGrid = getControl("attach_grid_entry");
				selectedAttachRows = entryGrid.getSelectRows();
			} else {
				CardEntry entryCard = getControl("attach_card_entry");
				selectedAttachRows = entryCard.getSelectRows();
			}
		}
		return selectedAttachRows;
	}

    /**
     * 修改附件分类
     */
	private void modifyAttachType(Long attachCategoryPk) {
		int[] selectedAttachRows = this.getSelectedRows("attach_grid_entry");

		if (selectedAttachRows == null || selectedAttachRows.length == 0) {
			this.getView().showErrorNotification(ResManager.loadKDString("请先选择数据。","FpzsMainPlugin_124", "imc-rim-formplugin", new Object[0]));
			return;
		}
		List<Long> selectedAttachIds = new ArrayList<>(selectedAttachRows.length);
		for (int i = 0; i < selectedAttachRows.length; i++) {
			Long attachId = Long.parseLong(this.getModel().getValue("attachid", selectedAttachRows[i]).toString());
			selectedAttachIds.add(attachId);
		}
		QFilter attachFilter = new QFilter("id", "in", selectedAttachIds);
		DynamicObject[] attachObjs = BusinessDataServiceHelper.load("rim_attach", "id, update_time, attach_category", attachFilter.toArray());
		if (attachObjs == null || attachObjs.length == 0) {
			this.getView().showErrorNotification(ResManager.loadKDString("暂无附件信息。","FpzsMainPlugin_125", "imc-rim-formplugin", new Object[0]));
			return;
		}
		JSONArray newAttachArray = new JSONArray();
		List<DynamicObject> listCategoryAttach = new ArrayList<>(8);
		for (DynamicObject attachObj : attachObjs) {
			JSONObject newAttachInfo = new JSONObject();
			String attachCategoryNumber = attachObj.getString("attach_category.number");
			if ("F014".equals(attachCategoryNumber)) {
				listCategoryAttach.add(attachObj);
			} else {
				attachObj.set("attach_category", attachCategoryPk);
				attachObj.set("update_time", new Date());
				newAttachInfo.put("id", attachObj.get("id"));
				newAttachInfo.put("attach_category", attachCategoryPk);
				newAttachArray.add(newAttachInfo);
			}
		}
		if (listCategoryAttach.size() > 0) {
			this.getView().showTipNotification(ResManager.loadKDString("销货清单附件类型不能修改。","FpzsMainPlugin_126", "imc-rim-formplugin", new Object[0]));
		}
		// All loaded records are saved, including the unchanged "F014" ones. Only the changed ones
		// go to the attachment cache.
		ImcSaveServiceHelper.update(attachObjs);

		updateAttachCache(newAttachArray);

		DynamicObject attachTypeObj = BusinessDataServiceHelper.loadSingle(attachCategoryPk, "bdm_attach_type");
		String simplifyName = attachTypeObj.getString("simplify_name");
		String attachId = attachTypeObj.getString("id");
		// A row with no category gets the new type. A row with a category gets it only when that
		// category is not "F014".
		for (int i = 0; i < selectedAttachRows.length; i++) {
			DynamicObject categoryObj = (DynamicObject) this.getModel().getValue("attach_category_grid", selectedAttachRows[i]);
			if (categoryObj == null) {
				this.getModel().setValue("attach_category", simplifyName, selectedAttachRows[i]);
				this.getModel().setValue("attach_category_grid", attachId, selectedAttachRows[i]);
				continue;
			}
			String attachCategoryNumber = categoryObj.getString("number");
			if (!"F014".equals(attachCategoryNumber)) {
				this.getModel().setValue("attach_category", simplifyName, selectedAttachRows[i]);
				this.getModel().setValue("attach_category_grid", attachId, selectedAttachRows[i]);
			}
		}
	}

    /**
     * 显示附件类型选择页面
     */
	private void showAttachTypeBase() {
		String attachModel = this.getView().getPageCache().get("attach_list_model");
		int[] selectedRows = null;
		if (StringUtils.isEmpty(attachModel)) {
			EntryGrid entryGrid = getControl("attach_grid_entry");
			selectedRows = entryGrid.getSelectRows();
		} else {
			EntryGrid entryGrid = getControl("attach_card_entry");
			selectedRows = entryGrid.getSelectRows();
		}

		if (selectedRows == null || selectedRows.length == 0) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择需要修改分类的附件。","FpzsMainPlugin_127", "imc-rim-formplugin", new Object[0]));
			return;
		}

		int listAttachCount = 0;
		for (int i = 0; i < selectedRows.length; i++) {
			int index = selectedRows[i];
			DynamicObject category = (DynamicObject) this.getModel().getValue("attach_category_grid", index);
			if (category != null) {
				String number = category.getString("number");
				if ("F014".equals(number)) {
					listAttachCount++;
				}
			}
		}

		if (listAttachCount == selectedRows.length) {
			this.getView().showTipNotification(ResManager.loadKDString("销货清单类型不能修改。","FpzsMainPlugin_128", "imc-rim-formplugin", new Object[0]));
			return;
		}

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setShowTitle(true);
		showParameter.setFormId("rim_attachtype_select");
		FpzsAnonymousUserService.addEventCode(showParameter,this.getView().getPageId());
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The action id "bdm_attach_type" tells the close callback that an attachment type was
		// picked.
		CloseCallBack closeCallBack = new CloseCallBack(this, "bdm_attach_type");
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

    /**
     * 更新附件列表
     */
	private void updateAttachList(List<Long> attachIds) {
		if(attachIds==null||attachIds.isEmpty()){
			return;
		}

		String pageId = this.getView().getPageId();
		JSONObject cache = FpzsMainService.getInvoiceDataCache(pageId);
		JSONArray attachArray = AbstractFpzsPluginService.newInstance().getFpzsAttachList(attachIds,cache.keySet());
		showAttach(attachArray);
	}

    /**
     * 插入附件
     */
	private void showAttach(JSONArray attachArray) {
		// The ordered map keeps new rows in the order they arrive. With a duplicate id, the later
		// entry wins.
		JSONObject attachMap = new JSONObject(true);
		if (attachArray != null) {
			for (int i = 0; i < attachArray.size(); i++) {
				JSONObject attach = attachArray.getJSONObject(i);
				attachMap.put(attach.getString("id"), attach);
			}
		}
		FpzsMainService.cacheAttachList(this.getView().getPageId(), SerializationUtils.toJsonString(attachArray));
		int count = this.getModel().getEntryRowCount("attach_grid_entry");
		//附件表格中原有的附件
		for (int i = 0; i < count; i++) {
			String attachId = String.valueOf(this.getModel().getValue("attachid", i));
			JSONObject attach = attachMap.getJSONObject(attachId);
            if (attach != null && !StringUtils.isEmpty(attach.getString("serial_no"))) {
                this.getModel().setValue("serial_no3", attach.getString("serial_no"), i);
			}
			// Removing ids that already have rows leaves only new attachments to append.
			attachMap.remove(attachId);
		}
		
		for (Map.Entry<String, Object> entry : attachMap.entrySet()) {
			JSONObject object = attachMap.getJSONObject(entry.getKey());
			this.updateAttachModel(object);
		}
		
		int attachCount = this.getModel().getEntryRowCount("attach_grid_entry");
		this.showAttachFlex(attachCount);
		calculationSum();
		showFlex();
	}

    /**
     * 更新附件数据模型
     */
	private void updateAttachModel(JSONObject attachObject) {
		int attachIndex = this.getModel().createNewEntryRow("attach_grid_entry");
		String attachType = attachObject.getString("attach_type");
		String fileExtension = attachObject.getString("file_extension");
		
		this.getModel().setValue("attach_no", attachObject.get("attach_no"), attachIndex);
		this.getModel().setValue("attach_type", attachType, attachIndex);
		this.getModel().setValue("attach_name", attachObject.get("attach_name"), attachIndex);
		
		Date uploadDate = attachObject.getDate("create_time");
		// Falls back to the current time when the record has no "create_time".
		uploadDate = Optional.ofNullable(uploadDate).orElseGet(() -> new Date());
		this.getModel().setValue("upload_date", uploadDate, attachIndex);
		this.getModel().setValue("attach_path", attachObject.get("attach_url"), attachIndex);
		this.getModel().setValue("original_name", attachObject.get("original_name"), attachIndex);
		this.getModel().setValue("attach_icon", attachObject.get("icon_url"), attachIndex);
		this.getModel().setValue("attach_no", attachObject.getString("attach_no"), attachIndex);
		this.getModel().setValue("attach_category_grid", attachObject.get("attach_category_id"), attachIndex);
		this.getModel().setValue("attach_categoryid", attachObject.get("attach_category_id"), attachIndex);
		this.getModel().setValue("file_extension", fileExtension, attachIndex);
        if (!StringUtils.isEmpty(attachObject.getString("serial_no"))) {
            this.getModel().setValue("serial_no3", attachObject.getString("serial_no"), attachIndex);
		}
		this.getModel().setValue("attachid", attachObject.getLong("id"), attachIndex);
		this.getModel().setValue("attach_remark", attachObject.getString("remark"), attachIndex);
		
		int attachCardIndex = this.getModel().createNewEntryRow("attach_card_entry");
		this.getModel().setValue("attach_category", attachObject.getString("attach_category_name"), attachCardIndex);
		this.getModel().setValue("attach_name_grid", attachObject.get("attach_name"), attachCardIndex);
		String iconUrl = attachObject.getString("icon_url");
		String attachUrl = attachObject.getString("attach_url");
		String imageUrl = getAttachSnapshotUrl(attachType, iconUrl, attachUrl);
		this.getModel().setValue("attach_image_grid", imageUrl, attachCardIndex);
	}

	/**
     * 更新附件视图
     */
	private void updateAttachView(JSONArray uploadUrls) {
		if(CollectionUtils.isEmpty(uploadUrls)){
			return;
		}
		logger.info("附件上传请求参数:{}",uploadUrls);
		// 文件上传完成
		IPageCache pageCache = new PageCache(this.getView().getPageId());
		// The serial number from the "add_attach" cache entry links this upload to one invoice. It
		// is removed after reading, so later uploads are not linked to it.
		String serialNo = pageCache.get("add_attach"); // 导入关联的发票
		if (!StringUtils.isEmpty(serialNo)) {
			// 将缓存的发票流水号清除
			getPageCache().remove("add_attach");
		}
		Map<String, Object> customParam = FpzsMainService.getCustomParam(this);
		JSONArray attachArray = AbstractFpzsPluginService.newInstance().afterCloseAttachUpload(uploadUrls, customParam, serialNo);
		showAttach(attachArray);
	}

    /**
     * 添加关联附件(个人中心)
     */
	private void addPersonalAttach(List<Long> invoiceIds) {

		QFilter qFilter = new QFilter("id", "in", invoiceIds);
		DynamicObjectCollection objects = QueryServiceHelper.query("rim_invoice", "serial_no", qFilter.toArray());

		if (CollectionUtils.isEmpty(objects)) {
			return;
		}

		for (DynamicObject object : objects) {
			addPersonalAttach(object.getString("serial_no"));
		}

	}

	/**
     * 添加关联附件(个人中心)
     */
	private void addPersonalAttach(String serialNo) {

		AttachQueryService attachQueryService = new AttachQueryService();
		DynamicObject[] attachs = attachQueryService.getAttachsByInvoiceSerialNo(serialNo);
		if (attachs != null) {
			List<Long> result = new ArrayList<>(attachs.length);
			for (DynamicObject obj : attachs) {
				result.add(obj.getLong("id"));
			}
			// An empty result array ends in updateAttachList's early return.
			updateAttachList(result);
		}

	}

	/**
     * 获取附件快照地址
     */
	private String getAttachSnapshotUrl(String attachType, String iconUrl, String attachUrl) {
		String imageUrl;
		imageUrl = "";
		String domain = UrlService.getDomainContextUrl();
		if ("1".equals(attachType) || "4".equals(attachType)) {
			// 缩略图取封面图
			imageUrl = UrlServiceUtils.getDownloadUrl(iconUrl);
		} else if ("8".equals(attachType)) {
			imageUrl = domain.concat("/icons/pc/label/fpy_txt.png");
		} else if ("5".equals(attachType)) {
			imageUrl = domain.concat("/icons/pc/label/fpy_word_doc.png");
		} else if ("6".equals(attachType)) {
			imageUrl = domain.concat("/icons/pc/label/fpy_excel_xls.png");
		} else if ("7".equals(attachType)) {
			imageUrl = domain.concat("/icons/pc/label/fpy_ppt.png");
		} else if ("3".equals(attachType)) {
			imageUrl = "";
		} else {
			// 其他类型的文件取附件本身的下载地址
			imageUrl = UrlServiceUtils.getDownloadUrl(attachUrl);
		}
		return imageUrl;
	}

	/**
	 * Builds an unsaved attachment with a fresh UUID attach number and the default "other"
	 * category. The two timestamps come from separate Date instances.
	 */
	private DynamicObject newAttachDynamicObj() {
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		Map<String, Object> customParam = FpzsMainService.getCustomParam(this);
		DynamicObject attachObject = BusinessDataServiceHelper.newDynamicObject("rim_attach");
		attachObject.set("create_time", new Date());
		attachObject.set("update_time", new Date());
		attachObject.set("user", userId);
		attachObject.set("rim_user", customParam.get("rim_user"));
		String attachNo = UUID.randomUUID();
		attachObject.set("attach_no", attachNo);
		attachObject.set("attach_category", AttachConstant.ATTACH_OTHER_CATEGORY_ID);

		return attachObject;
	}

	/**
     * 显示附件上传页面
     */
	private void showAttachUpload() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setShowTitle(true);
		showParameter.setFormId("rim_attach_upload");
		FpzsAnonymousUserService.addEventCode(showParameter,this.getView().getPageId());
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, "rim_attach_upload");
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

    /**
     * 汇总选择的发票并刷新发票列表
     */
	private Boolean showSelectInvoice(List<Long> invoiceIds, List<Long> unchekInvoiceIds,JSONArray invoiceArray) {
		return showSelectInvoice( invoiceIds,  unchekInvoiceIds,  invoiceArray ,null);
	}

	/**
	 * Rows are assembled in a fixed order: checked ids as "mainId", then unchecked ids as
	 * "unCheckId", then the raw invoiceArray entries. For example, ids [10, 11] and unchecked [12]
	 * give [{"mainId":10},{"mainId":11},{"unCheckId":12}]. Always returns true.
	 */
	private Boolean showSelectInvoice(List<Long> invoiceIds, List<Long> unchekInvoiceIds,JSONArray invoiceArray, List<String> uploadFileSerials) {
		JSONArray showArray = new JSONArray();
		if(!CollectionUtils.isEmpty(invoiceIds)){
			for(Long id:invoiceIds){
				JSONObject obj = new JSONObject();
				obj.put("mainId",id);
				showArray.add(obj);
			}
		}

		if(!CollectionUtils.isEmpty(unchekInvoiceIds)){
			for(Long id:unchekInvoiceIds){
				JSONObject obj = new JSONObject();
				obj.put("unCheckId",id);
				showArray.add(obj);
			}
		}

		if(!CollectionUtils.isEmpty(invoiceArray)){
			showArray.addAll(invoiceArray);
		}
		refreshInvoiceList(showArray,uploadFileSerials);
		return true;
		
	}
	
	/**
	 * This path always shows the refresh tips.
	 */
	private void refreshInvoiceList(JSONArray invoiceArray,List<String> uploadFileSerials) {
		showTipRefresh(invoiceArray, true, uploadFileSerials);
	}

	/**
	 * 刷新发票列表，根据参数决定是否提示刷新
	 */
	private void showTipRefresh(JSONArray invoiceArray, boolean isShowTips) {
		showTipRefresh(invoiceArray, isShowTips, null);
	}

}
