package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Form plugin for the invoice collection page. It keeps the invoice and attachment lists in the
 * page cache and renders them as grid and card entries, with severity tags, hover tips and edit,
 * view or upload buttons on each card.
 */
public class FpzsMainPlugin extends LicenseFormPlugin implements RowClickEventListener,
		UploadListener, TabSelectListener {
	/**
	 * Tag child keys for import cards. showTipsTag shows at most one of them.
	 */
	private static final List<String> IMPORT_MSG_LIST = new ArrayList<>(Arrays.asList("import_filter_msg",
			"import_red_msg", "import_yellow_msg"));

	/**
	 * Tag child keys for error cards, handled the same way as the import list.
	 */
	private static final List<String> ERROR_MSG_LIST = new ArrayList<>(Arrays.asList("error_filter_msg",
			"error_red_msg", "error_yellow_msg"));

	/**
	 * 刷新列表渲染
	 *
	 * @param invoiceArray
	 * @param isShowTips
	 * @param uploadFileSerials
	 */
	private void showTipRefresh(JSONArray invoiceArray, boolean isShowTips, List<String> uploadFileSerials) {

		//附件处理
		JSONArray attachArray = invoiceArray.stream().filter(f -> {
			JSONObject info = (JSONObject) f;
			String attach_no = info.getString("attach_no");
			if (StringUtils.isNotEmpty(attach_no)) {
				return true;
			}
			return false;
		}).collect(Collectors.toCollection(JSONArray::new));

		// Rows with a non-empty attach_no are treated as attachments. They are taken out here so
		// the invoice list and the attachment list reach cacheInvoiceList as two separate arrays.
		invoiceArray.removeAll(attachArray);

		Map<String, Object> customParam = FpzsMainService.getCustomParam(this);
		if (!CollectionUtils.isEmpty(uploadFileSerials)) {
			customParam.put("uploadFileSerials", uploadFileSerials);
		}
		Pair<JSONObject, Boolean> cachePair = FpzsMainService.cacheInvoiceList(getView().getPageId(),
				customParam, invoiceArray, attachArray);

		JSONObject invoiceJson = cachePair.getLeft();
		if (!ObjectUtils.isEmpty(invoiceJson)) {
			// 给识别结果 grid 填充值
			FpzsMainService.updateInvoiceGrid(this, invoiceJson);
			updateInvoiceCard(invoiceJson);
		}

		// 发票文件列表
		JSONObject data = FpzsMainService.getInvoiceDataCache(this.getView().getPageId());

		Map<String, String> attIdSerialMap = Maps.newLinkedHashMap();

		// Builds a map from attachment id to the serialNo of the cached invoice that lists it. If
		// the same id appears under two invoices, the later entry in the cache overwrites the
		// earlier one.
		for (Map.Entry<String, Object> entry : data.entrySet()) {
			JSONObject invoiceInfo = (JSONObject) entry.getValue();
			List<Map<String, Object>> attachList = (List<Map<String, Object>>) invoiceInfo.get("attachList");
			if (attachList == null || attachList.size() == 0) {
				continue;
			}
			for (Map<String, Object> attachInfo : attachList) {
				String id = (String) attachInfo.get("id");
				attIdSerialMap.put(id, invoiceInfo.getString("serialNo"));
			}
		}

		JSONArray attachCache = FpzsMainService.getAttachDataCache(this.getView().getPageId());
		// Both attachment entries are cleared and rebuilt only when the attachment cache has rows.
		// When the cache is empty, the rows already on the page stay as they are.
		if (attachCache.size() != 0) {
			getModel().deleteEntryData("attach_grid_entry");
			getModel().deleteEntryData("attach_card_entry");
			for (Object attach : attachCache) {
				JSONObject attachJson = (JSONObject) attach;
				String id = attachJson.getString("id");
				for (Map.Entry<String, String> entry : attIdSerialMap.entrySet()) {
					if (id.equals(entry.getKey())) {
						attachJson.put("serial_no", entry.getValue());
					}
				}
				// 给附件种类置默认值
				handleAttachCategory(attachJson);
				// 给附件列表 grid 填充值
				int row = this.getModel().createNewEntryRow("attach_grid_entry");
				setAttachGridValue(attachJson, row);
				// 给附件列表 card 填充值
				int attachGridIndex = this.getModel().createNewEntryRow("attach_card_entry");
				String simplify_name = attachJson.getString("simplify_name");
				// 给附件种类渲染简称
				if (StringUtils.isEmpty(simplify_name)) {
					// With no simplify_name on the row, the short name is loaded from
					// bdm_attach_type using the category id set by handleAttachCategory.
					Long attachCategoryId = DynamicObjectUtil.getDynamicObjectLongValue(attachJson.get("attach_category"));
					DynamicObject attachTypeObj = BusinessDataServiceHelper.loadSingle(
							attachCategoryId, "bdm_attach_type");
					simplify_name = attachTypeObj.getString("simplify_name");
				}
				getModel().setValue("attach_category", simplify_name, attachGridIndex);
				this.getModel().setValue("attach_name_grid", attachJson.get("attach_name"), attachGridIndex);

				DynamicObject attachObj = BusinessDataServiceHelper.newDynamicObject("rim_attach");
				attachObj = DynamicObjectUtil.jsonToDynamicObject(attachJson, attachObj);
				String attachType = attachObj.getString("attach_type");
				String iconUrl = attachObj.getString("icon_url");
				String attachUrl = attachObj.getString("attach_url");

				String imageUrl = getAttachSnapshotUrl(attachType, iconUrl, attachUrl);

				this.getModel().setValue("attach_image_grid", imageUrl, attachGridIndex);
			}
		}

		showFlex();
		// 提示
		if (cachePair.getRight() && isShowTips) {
			this.getView().showSuccessNotification(ResManager.loadKDString("发票已存在列表", "FpzsMainPlugin_137"
					, "imc-rim-formplugin"));
		}
	}

	/**
	 * 给附件种类置默认值
	 *
	 * @param attachJson
	 */
	private void handleAttachCategory(JSONObject attachJson) {
		// Precedence rules. If all three keys are empty, the row falls back to the "other"
		// category. Otherwise attach_category_id wins, then attach_category.id. If only
		// attach_category is set, it is left untouched.
		if (ObjectUtils.isEmpty(attachJson.get("attach_category")) &&
				ObjectUtils.isEmpty(attachJson.get("attach_category.id")) &&
				ObjectUtils.isEmpty(attachJson.get("attach_category_id"))) {
			attachJson.put("attach_category", AttachConstant.ATTACH_OTHER_CATEGORY_ID);
		} else if (!ObjectUtils.isEmpty(attachJson.get("attach_category_id"))) {
			attachJson.put("attach_category", attachJson.getLong("attach_category_id"));
		} else if (!ObjectUtils.isEmpty(attachJson.get("attach_category.id"))) {
			attachJson.put("attach_category", attachJson.getLong("attach_category.id"));
		}
	}

	/**
	 * 给卡片列表渲染发票消息提示
	 */
	private void updateInvoiceCard(JSONObject invoiceArray) {
		// Both card entries are emptied first, so every call redraws the whole card list from the
		// given cache.
		this.getModel().deleteEntryData("invoice_card_entry");
		this.getModel().deleteEntryData("error_invoice_card_entry");
		if (!ObjectUtils.isEmpty(invoiceArray)) {
			int row = 0;
			for (Map.Entry<String, Object> entry : invoiceArray.entrySet()) {
				JSONObject obj = (JSONObject) entry.getValue();
				String invoiceType = obj.getString("invoiceType");
				String level = (String) obj.get("errorLevel");
				String snapshotUrl = obj.getString("snapshotUrl");
				String imageUrl = UrlServiceUtils.getDownloadUrl(snapshotUrl);
				String serialNo = obj.getString("serialNo");
				Boolean isFilter = FpzsMainService.isFilter(obj);
				// Invoices for which FpzsMainService.isFilter returns true go to the error entry,
				// and all others go to the import entry. The row index is counted within the
				// chosen entry, so showWarningAndEdit has to address that same entry.
				if (isFilter) {
					row = this.getModel().createNewEntryRow("error_invoice_card_entry");
					this.getModel().setValue("error_invoice_card_image", imageUrl, row);
					this.getModel().setValue("error_serial_no", serialNo, row);
				} else {
					row = this.getModel().createNewEntryRow("invoice_card_entry");
					this.getModel().setValue("invoice_card_image", imageUrl, row);
					this.getModel().setValue("import_serial_no", serialNo, row);
				}
				showWarningAndEdit(isFilter, obj, row);
			}
		}
	}

	/**
	 * 创建告警提示
	 *
	 * @param entry
	 * @param verifyMessage
	 * @param index
	 * @param key
	 */
	private void createTips(String entry, String verifyMessage, int index, String key) {
		ClientViewProxy client = (ClientViewProxy) getView().getService(IClientViewProxy.class);
		Map<String, Object> pmap = new HashMap<>(2);
		Map<String, Object> operateHoverPropMap = new HashMap<>(4);
		Map<String, Object> tips = new HashMap<>(2);
		tips.put("type", "text");
		if (verifyMessage != null && verifyMessage.length() > 3) {
			// Messages longer than three characters always lose their last three. The
			// missing-field text built in showWarningAndEdit ends in "\r\n\t", which is exactly
			// three characters. A message of three characters or fewer is passed on unchanged.
			verifyMessage = verifyMessage.substring(0, verifyMessage.length() - 3);
		}
		tips.put("content", new LocaleString(verifyMessage));
		tips.put("showIcon", Boolean.TRUE);
		operateHoverPropMap.put("tips", tips);
		operateHoverPropMap.put("text", "");
		pmap.put(key, operateHoverPropMap);
		client.invokeControlMethod(entry, "setCustomProperties", index, pmap);
	}

	/**
	 * 卡片列表根据校验规则渲染告警按钮
	 *
	 * @param isFilter
	 * @param invoiceObj
	 * @param index
	 */
	private void showWarningAndEdit(Boolean isFilter, JSONObject invoiceObj, int index) {
		String entry = "invoice_card_entry";
		if (isFilter) {
			entry = "error_invoice_card_entry";
		}
		CardEntry cardEntry = this.getControl(entry);
		String level = (String) invoiceObj.get("errorLevel");
		String verifyResultHtml = invoiceObj.getString("validateMessage_html");
		String verifyMessage = invoiceObj.getString("validateMessage");

		// 获取告警信息的json
		JSONArray verifyResultArray = invoiceObj.getJSONArray("verifyResult");

		StringBuilder filterMsg = new StringBuilder();
		StringBuilder redMsg = new StringBuilder();
		StringBuilder yellowMsg = new StringBuilder();

		if (verifyResultArray != null && verifyResultArray.size() > 0) {
			for (int i = 0; i < verifyResultArray.size(); i++) {
				JSONObject verifyResult = verifyResultArray.getJSONObject(i);
				if (verifyResult == null) {
					continue;
				}
				String verifyLevel = verifyResult.getString("config");
				String msg = verifyResult.getString("msg");
				// Config "0", "1" and "2" group messages into three severity buckets. Each bucket
				// gets its header once, before its first non-empty message. Empty messages are
				// skipped, so a bucket whose messages are all empty stays empty.
				if ("0".equals(verifyLevel)) {
					if (StringUtils.isEmpty(filterMsg) && !StringUtils.isEmpty(msg)) {
						filterMsg.append(ResManager.loadKDString("严重警示:", "FpzsMainPlugin_159", "imc-rim-formplugin")).append("\r\n\t");
						filterMsg.append(msg);
					} else if (!StringUtils.isEmpty(filterMsg) && !StringUtils.isEmpty(msg)) {
						filterMsg.append("\r\n\t").append(msg);
					}
				} else if ("1".equals(verifyLevel)) {
					if (StringUtils.isEmpty(redMsg) && !StringUtils.isEmpty(msg)) {
						redMsg.append(ResManager.loadKDString("中度警示:", "FpzsMainPlugin_160", "imc-rim-formplugin")).append("\r\n\t");
						redMsg.append(msg);
					} else if (!StringUtils.isEmpty(redMsg) && !StringUtils.isEmpty(msg)) {
						redMsg.append("\r\n\t").append(msg);
					}
				} else if ("2".equals(verifyLevel)) {
					if (StringUtils.isEmpty(yellowMsg) && !StringUtils.isEmpty(msg)) {
						yellowMsg.append(ResManager.loadKDString("轻度提醒:", "FpzsMainPlugin_161", "imc-rim-formplugin")).append("\r\n\t");
						yellowMsg.append(msg);
					} else if (!StringUtils.isEmpty(yellowMsg) && !StringUtils.isEmpty(msg)) {
						yellowMsg.append("\r\n\t").append(msg);
					}
				}
			}
		}
		StringBuilder allMsg = new StringBuilder();
		// Non-empty buckets are joined with "\r\n" in a fixed order: "0" first, then "1", then
		// "2".
		if (!StringUtils.isEmpty(filterMsg)) {
			if (!StringUtils.isEmpty(allMsg)) {
				allMsg.append("\r\n");
			}
			allMsg.append(filterMsg);
		}
		if (!StringUtils.isEmpty(redMsg)) {
			if (!StringUtils.isEmpty(allMsg)) {
				allMsg.append("\r\n");
			}
			allMsg.append(redMsg);
		}
		if (!StringUtils.isEmpty(yellowMsg)) {
			if (!StringUtils.isEmpty(allMsg)) {
				allMsg.append("\r\n");
			}
			allMsg.append(yellowMsg);
		}

		// errorLevel, not the per-message config, decides which tag key is shown. Any other value,
		// including null, passes "null" to showTipsTag, which hides every tag.
		if ("0".equals(level)) {
			if (isFilter) {
				// 发票必要字段缺失显示
				if (StringUtils.isEmpty(allMsg) && !StringUtils.isEmpty(verifyResultHtml) &&
						verifyResultHtml.contains(ResManager.loadKDString("发票必要字段缺失", "FpzsMainPlugin_141", "imc-rim-formplugin"))) {
					allMsg.append(ResManager.loadKDString("严重警示:", "FpzsMainPlugin_159", "imc-rim-formplugin")).append("\r\n\t")
							.append(ResManager.loadKDString("发票必要字段缺失，请编辑补全", "FpzsMainPlugin_142", "imc-rim-formplugin"))
							.append("\r\n\t");
				}
				createTips(entry, allMsg.toString(), index, "error_filter_msg");
				showTipsTag(isFilter, "error_filter_msg", index);
			} else {
				createTips(entry, allMsg.toString(), index, "import_filter_msg");
				showTipsTag(isFilter, "import_filter_msg", index);
			}
		} else if ("1".equals(level)) {
			if (isFilter) {
				createTips(entry, allMsg.toString(), index, "error_red_msg");
				showTipsTag(isFilter, "error_red_msg", index);
			} else {
				createTips(entry, allMsg.toString(), index, "import_red_msg");
				showTipsTag(isFilter, "import_red_msg", index);
			}
		} else if ("2".equals(level)) {
			if (isFilter) {
				createTips(entry, allMsg.toString(), index, "error_yellow_msg");
				showTipsTag(isFilter, "error_yellow_msg", index);
			} else {
				createTips(entry, allMsg.toString(), index, "import_yellow_msg");
				showTipsTag(isFilter, "import_yellow_msg", index);
			}
		} else {
			showTipsTag(isFilter, "null", index);
		}
		Boolean canEdit = FpzsMainService.canEdit(invoiceObj);
		String showAttachUpload = getPageCache().get("showAttachUpload");
		// Upload stays visible unless the page cache holds exactly "false".
		boolean allowAttachUpload = StringUtils.isEmpty(showAttachUpload) || !"false".equals(showAttachUpload);
		if (isFilter) {
			// Exactly one of the edit and view buttons is visible on each card.
			if (canEdit) {
				cardEntry.setChildVisible(true, index, new String[]{"error_edit_button"});
				cardEntry.setChildVisible(false, index, new String[]{"error_view_button"});
			} else {
				cardEntry.setChildVisible(false, index, new String[]{"error_edit_button"});
				cardEntry.setChildVisible(true, index, new String[]{"error_view_button"});
			}
			if(allowAttachUpload){
				cardEntry.setChildVisible(true, index, new String[]{"error_upload_attach"});
			}else{
				cardEntry.setChildVisible(false, index, new String[]{"error_upload_attach"});
			}
		} else {
			if (canEdit) {
				cardEntry.setChildVisible(true, index, new String[]{"import_edit_button"});
				cardEntry.setChildVisible(false, index, new String[]{"import_view_button"});
			} else {
				cardEntry.setChildVisible(false, index, new String[]{"import_edit_button"});
				cardEntry.setChildVisible(true, index, new String[]{"import_view_button"});
			}
			if(allowAttachUpload){
				cardEntry.setChildVisible(true, index, new String[]{"import_upload_attach"});
			}else{
				cardEntry.setChildVisible(false, index, new String[]{"import_upload_attach"});
			}
		}
	}

	/**
	 * 渲染卡片告警状态标签
	 *
	 * @param isFilter
	 * @param tagKey
	 * @param index
	 */
	private void showTipsTag(Boolean isFilter, String tagKey, int index) {
		String entry = "invoice_card_entry";
		if (isFilter) {
			entry = "error_invoice_card_entry";
			CardEntry cardEntry = this.getControl(entry);
			// At most one tag in the list is visible. A tagKey that is not in the list hides them
			// all.
			for (String msgKey : ERROR_MSG_LIST) {
				if (msgKey.equals(tagKey)) {
					cardEntry.setChildVisible(true, index, new String[]{msgKey});
				} else {
					cardEntry.setChildVisible(false, index, new String[]{msgKey});
				}
			}
		} else {
			CardEntry cardEntry = this.getControl(entry);
			for (String msgKey : IMPORT_MSG_LIST) {
				if (msgKey.equals(tagKey)) {
					cardEntry.setChildVisible(true, index, new String[]{msgKey});
				} else {
					cardEntry.setChildVisible(false, index, new String[]{msgKey});
				}
			}
		}
	}

	/**
	 * 弹出发票编辑页面
	 *
	 * @param serialNo
	 */
	private void showInvoiceEdit(String serialNo) {
		FormShowParameter param = new FormShowParameter();
		param.setCaption(ResManager.loadKDString("发票预览", "FpzsMainPlugin_143", "imc-rim-formplugin"));
		// 发票主表数据
		Map<String, Object> customParams = new HashMap<>(8);
		// 发票明细数据
		JSONObject cacheJson = FpzsMainService.getInvoiceDataCache(this.getView().getPageId());
		// The page cache is checked first. A serial that is not cached is loaded from the database
		// by serial number.
		JSONObject invoiceJson = (JSONObject) cacheJson.getJSONObject(serialNo);
		if (ObjectUtils.isEmpty(invoiceJson)) {
			Map<String, DynamicObject> mainDetailMap = VerifyUtil.queryInvoiceDynamicObjectBySerialNo(serialNo);
			DynamicObject detail = mainDetailMap.get("detail");
			try {
				invoiceJson = JSON.parseObject(JSON.toJSONString(detail));
			} catch (Exception e) {
				// If the loaded detail cannot be turned into JSON, the form does not open.
				this.getView().showTipNotification(ResManager.loadKDString("页面数据已过期，请重新采集。", "FpzsMainPlugin_144", "imc-rim-formplugin"), 5000);
				return;
			}
		}
		if (ObjectUtils.isEmpty(invoiceJson)) {
			this.getView().showTipNotification(ResManager.loadKDString("页面数据已过期，请重新采集。", "FpzsMainPlugin_144", "imc-rim-formplugin"), 5000);
			return;
		}
		setInvoiceFiled(invoiceJson);
		int invoiceIndex = 0;
		customParams.put("invoice", invoiceJson);
		// Only one invoice is passed to the edit form, so row is always 0.
		customParams.put("row", invoiceIndex);
		if (FpzsMainService.canEdit(invoiceJson)) {
			customParams.put("editAllow", true);
			param.setCaption(ResManager.loadKDString("发票编辑", "FpzsMainPlugin_145", "imc-rim-formplugin"));
		}

		String pageId = this.getView().getPageId();
		// 全量覆盖所有的业务字段
		JSONObject businessParam = FpzsMainService.getBusinessParam(pageId, CollectTypeEnum.PC_UPLOAD.getCode());
		// Business params are applied after setInvoiceFiled, so a same-named key in them
		// overwrites the value already set, collect_type included.
		invoiceJson.putAll(businessParam);
		// org_id is put back as a string, whatever type the business params held.
		invoiceJson.put("org_id", businessParam.getString("org_id"));
		invoiceJson.put("rim_user", businessParam.get("rim_user"));

		// 匿名用户使用
		FpzsAnonymousUserService.addEventCode(customParams, this.getView().getPageId());

		invoiceJson.put(InvoiceSaveConstant.OPERATE_USER_ID, businessParam.getString(InvoiceSaveConstant.OPERATE_USER_ID));

		param.setCustomParams(customParams);
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("rim_inv_collect_edit");
		// The close callback is keyed by the form id, so the close handler can tell this form's
		// return apart from others.
		CloseCallBack closeCallBack = new CloseCallBack(this, "rim_inv_collect_edit");
		param.setCloseCallBack(closeCallBack);
		getView().showForm(param);
	}

	/**
	 * 发票信息使用采集类型 置上
	 *
	 * @param invoiceJson
	 */
	private void setInvoiceFiled(JSONObject invoiceJson) {
		// A blank serialNo leaves collect_type as it is.
		String serialNo = invoiceJson.getString("serialNo");
		if (StringUtils.isBlank(serialNo)) {
			return;
		}

		QFilter qFilter = new QFilter("serial_no","=",serialNo);
		InvoiceQueryService invoiceQueryService = new InvoiceQueryService();
		DynamicObjectCollection collection = invoiceQueryService.findByFilter("collect_type",qFilter);
		if (!CollectionUtils.isEmpty(collection)) {
			// Only the first matching record's collect_type is used.
			invoiceJson.put("collect_type",collection.get(0).getString("collect_type"));
		}
	}


}
