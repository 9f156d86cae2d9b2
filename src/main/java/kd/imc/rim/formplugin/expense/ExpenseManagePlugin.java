/*
 * Backs an expense-claim form. It shows the bill's invoices in a grid and rebuilds its attachment
 * entry from relation records. Invoices live as a JSON object keyed by serial number in the page
 * cache under CACHED_INVOICE. updateInvoiceGrid and handleInvoice write that object,
 * deleteInvoiceRow removes keys from it, and beforeDoOperation hands it to save, submit and audit
 * operations. The invoice collection form opens modally and reports back through closedCallBack,
 * where invoices are merged before attachments. New bills only get company name and tax number
 * filled from the selected org.
 */
package kd.imc.rim.formplugin.expense;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.license.LicenseBillPlugin;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.RimUserService;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Description: 报销单管理插件
 */
public class ExpenseManagePlugin extends LicenseBillPlugin {

	private static Log logger = LogFactory.getLog(ExpenseManagePlugin.class);
	/** 已缓存的发票框key */
	private static final String CACHED_INVOICE = "cached_invoice";

	/**
	 * Path appended to the base address in getRedirectUrl, followed by the companyKey query
	 * parameter.
	 */
	private static final String AWS_REDIRECT_URL = "m4-web/thirdApp/wap/register";

	@Override
	public void initialize() {
		// Registers click listeners on these four item keys; beforeItemClick and itemClick then
		// dispatch on the item key.
		super.initialize();
		// 添加点击监听
		this.addItemClickListeners("view_invoice_btn", "tbmain","audit_receive", "bar_del");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}

	@Override
	public void afterBindData(EventObject e) {
		// A bill in ADDNEW status has no saved relation rows to show, so it only gets company
		// details; any other status loads the invoice grid and the attachments.
		int currentStatus = this.getView().getFormShowParameter().getStatusValue();
		if (OperationStatus.ADDNEW.getValue() != currentStatus) {
			this.initInvoiceView();
			this.initAttachView();
		} else {
			this.initCompanyInfo();
		}
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		// Events come from the invoice datagrid control: a click whose clickkey is viewInvoice
		// opens a read-only preview of the row's serial number, and a row delete removes the given
		// serial numbers from the cached invoices.
		String eventName = e.getEventName();
		String eventArgs = e.getEventArgs();
		if ("datagrid_click".equals(eventName)) {
			JSONObject json = JSON.parseObject(eventArgs);
			String clickkey = json.getString("clickkey");
			String rowkey = json.getString("rowkey");
			if ("viewInvoice".equals(clickkey)) {
				this.showInvoiceEdit(rowkey);
			}
		} else if ("datagrid_deleteRow".equals(e.getEventName())) {
			this.deleteInvoiceRow(eventArgs);
		}
	}

	public void beforeItemClick(BeforeItemClickEvent evt) {
		String key = evt.getItemKey();
		String expenseId = String.valueOf(this.getModel().getDataEntity().getPkValue());
		QFilter expenseFilter = new QFilter("expense_id", "=", expenseId);
		// Signing for receipt is cancelled before it runs when the bill has no
		// rim_expense_relation rows, since there would be no invoice to sign for.
		if ("audit_receive".equals(key)) {
			DynamicObjectCollection serialNosObj = QueryServiceHelper.query("rim_expense_relation", "serial_no",
					expenseFilter.toArray());
			if (serialNosObj == null || serialNosObj.size() == 0) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("找不到需要签收的发票信息", "ExpenseManagePlugin_23", "imc-rim-formplugin"));
				evt.setCancel(true);
				return;
			}
		} else if ("open_fpzs".equals(key)) {
			this.openFpzs();
		}
	}

	public void initImportData(InitImportDataEventArgs e) {
		List<Map<String, Object>> datas = e.getSourceDataList();
		// Computed once before the loop because it reads configuration and hashes the tenant and
		// account ids. Each row gets, for example,
		// "...register?companyKey=<hash>&type=expense&expenseNo=BX001"; a row without billno gets
		// "expenseNo=null" through string concatenation.
		String redirectUrl = this.getRedirectUrl();
		for (Map<String, Object> data : datas) {
			String expenseNo = (String) data.get("billno");
			data.put("qrcode", redirectUrl + "&type=expense&expenseNo=" + expenseNo);
		}
	}

	/**
	 * 按钮点击事件
	 *
	 * @param evt
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if ("view_invoice_btn".equals(key)) {
			this.viewInvoice();
		} else if ("scan_expense_detail".equals(key)) {
			FormShowParameter param = new FormShowParameter();
			param.getOpenStyle().setShowType(ShowType.Modal);
			param.setFormId("rim_san_gun");
			CloseCallBack closeCallBack = new CloseCallBack(this, "rim_san_gun");
			param.setCloseCallBack(closeCallBack);
			this.getView().showForm(param);
		}
	}

	/**
	 * 操作前事件
	 *
	 * @param args
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object source = args.getSource();
		// Only save, submit, audit and audit_receive get the extra variables. The invoice JSON
		// exists only in this view's page cache, so it has to travel with the operation option.
		if (!(source instanceof FormOperate)) {
			return;
		}
		String operateKey = ((FormOperate) source).getOperateKey();
		if (!"save".equals(operateKey) && !"submit".equals(operateKey) && !"audit".equals(operateKey)
				&&!"audit_receive".equals(operateKey)) {
			return;
		}
		FormOperate operate = (FormOperate) source;
		int currentStatus = this.getView().getFormShowParameter().getStatusValue();
		// Taken from the form's open status, not from the primary key, which openFpzs may already
		// have filled for an unsaved bill.
		final boolean isAddNew = OperationStatus.ADDNEW.getValue() == currentStatus;
		operate.getOption().setVariableValue("rim_is_addnew", String.valueOf(isAddNew));
		String cachedInvoice = this.getPageCache().get(CACHED_INVOICE);
		// Option variables are strings here, so a missing cache becomes the empty string rather
		// than null.
		operate.getOption().setVariableValue("rim_cached_invoice", cachedInvoice == null ? "" : cachedInvoice);
	}

	/**
	 * 操作后事件
	 *
	 * @param afterDoOperationEventArgs
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// A null operation result counts as success; only an explicit failure skips the refresh
		// below.
		if (afterDoOperationEventArgs.getOperationResult() != null
				&& !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			return;
		}
		if ("audit_receive".equals(operateKey)) {
			// Operations that can change attachment relations rebuild attach_entity from
			// rim_attach_relation.
			this.initAttachView();
		} else if ("audit".equals(operateKey)) {
			this.initAttachView();
		} else if ("delete_form".equals(operateKey)) {

		} else if ("delete_selected".equals(operateKey)) {
			// Tells the import table control to delete its selected rows; see operateCustomTable.
			this.operateCustomTable("deleteRow");
		} else if ("reject".equals(operateKey)) {
			this.getView().invokeOperation("refresh");
		} else if ("save".equals(operateKey) || "submit".equals(operateKey)) {
			this.initAttachView();
		} else if ("unaudit".equals(operateKey) || "unsubmit".equals(operateKey)) {
			this.initAttachView();
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String key = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		// The return data is cast to JSONObject, so the collection form must return that type.
		// Invoices are merged first, and their result is handed on to the attachment step.
		if ("rim_fpzs_main".equals(key) && returnData != null) {
			JSONObject data = (JSONObject) returnData;
			JSONArray invoiceArray = data.getJSONArray("invoiceData");
			JSONArray attachArray = data.getJSONArray("attachData");
			// 处理发票信息数据，并更新发票框
			JSONObject newInvoices = this.handleInvoice(invoiceArray);
			// 处理附件信息
			this.handleAttach(attachArray, newInvoices);
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// 界面编辑的数据不需要提醒
		e.setCheckDataChange(false);
	}

	private void operateCustomTable(String operate) {
		CustomControl control = this.getControl("customcontrol_import");
		JSONObject map = new JSONObject();
		map.put("operate", operate);
		map.put("tableId", this.getView().getPageId() + "import");
		// The timestamp makes each payload different, so sending the same operate twice still
		// changes the control's data.
		map.put("time", System.currentTimeMillis());
		control.setData(map);
	}

	/**
	 * 删除缓存中的发票信息
	 *
	 * @param eventArgs
	 */
	private void deleteInvoiceRow(String eventArgs) {
		JSONObject json = JSON.parseObject(eventArgs);
		JSONArray array = json.getJSONArray("rows");
		// Nothing selected shows a tip for 2000 ms and leaves the cache untouched.
		if (CollectionUtils.isEmpty(array)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择需要删除的发票", "ExpenseManagePlugin_24", "imc-rim-formplugin"), 2000);
			return;
		}
		String cachedInvoiceStr = this.getPageCache().get(CACHED_INVOICE);
		// With no cached invoices there is nothing to remove.
		if (StringUtils.isEmpty(cachedInvoiceStr)) {
			return;
		}
		JSONObject cachedInvoice = JSON.parseObject(cachedInvoiceStr);
		for (int i = 0; i < array.size(); i++) {
			String serialNo = array.getString(i);
			// Each entry in rows is a serial number; serial numbers not in the cache are ignored
			// by remove.
			cachedInvoice.remove(serialNo);
		}
		String leftCachedInvoice = cachedInvoice.toJSONString();
		this.getPageCache().put(CACHED_INVOICE, leftCachedInvoice);
	}

	private String getRedirectUrl() {
		AwsFpyService service = AwsFpyService.newInstance();
		JSONObject config = service.getGlobalConfig();
		// A configured redirectUrl is used exactly as given; the base URL from the global config
		// is only the fallback and gets a trailing slash.
		String redirectUrl = RimConfigUtils.getConfig("redirectUrl");
		if (StringUtils.isEmpty(redirectUrl)) {
			redirectUrl = config.getString("baseUrl");
			if (!redirectUrl.endsWith("/")) {
				redirectUrl = redirectUrl.concat("/");
			}
			// A base URL containing "api-sit" gets "test/" appended, so "base/api-sit" becomes
			// "base/api-sit/test/" before the register path is added.
			if (redirectUrl.contains("api-sit")) {
				// 测试环境
				redirectUrl = redirectUrl.concat("test/");
			}
		}
		String tenantId = RequestContext.get().getTenantId();
		String accountId = RequestContext.get().getAccountId();
		logger.info("报销单管理accountId：" + accountId + ",tenantId:" + tenantId);

		// The company key is the MD5 hex of tenant id followed by account id, so it is the same
		// for every user of one account.
		String companyKey = MD5.md5Hex(tenantId + accountId);
		redirectUrl = redirectUrl.concat(AWS_REDIRECT_URL).concat("?companyKey=" + companyKey);
		return redirectUrl;
	}

	private void openFpzs() {
		FormShowParameter param = new FormShowParameter();
		Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
		// An unsaved bill has no id yet. One is generated and written into the model so the
		// collection form can tie invoices to billId before the bill is saved.
		if (pkValue == null || pkValue == 0) {
			ORM orm = ORM.create();
			pkValue = orm.genLongId(this.getModel().getDataEntity().getDataEntityType());
			this.getModel().setValue("id", pkValue);
		}
		Map<String, Object> customParams = new HashMap<>(8);
		customParams.put("billId", pkValue.toString());
		customParams.put("billNo", this.getModel().getValue("billno"));
		final String resource = "expense_pc";
		this.setCustomParamResource(customParams);
		// The reimburser must be set: its value is converted to a user id here and its name is
		// read below.
		Long userId = BigDecimalUtil.transDecimal(this.getModel().getValue("reimburser")).longValue();
		// The open id is the MD5 hex of tenant id, "expense_pc" and user id, so one user always
		// maps to the same rim user for this resource.
		String openId = MD5.md5Hex(RequestContext.get().getTenantId() + resource + userId);
		Long rimUser = RimUserService.createRimUser(userId.toString(), resource, "third", openId, "");
		customParams.put("reimburser", userId);
		customParams.put("reimburserName", ((DynamicObject) this.getModel().getValue("reimburser")).getString("name"));
		customParams.put("rim_user", rimUser);
		customParams.put("bill_user", this.getModel().getValue("creator"));
		param.setCustomParams(customParams);
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("rim_fpzs_main");
		CloseCallBack closeCallBack = new CloseCallBack(this, "rim_fpzs_main");
		param.setCloseCallBack(closeCallBack);
		this.getView().showForm(param);
	}

	private void initCompanyInfo() {
		DynamicObject orgObj = (DynamicObject) this.getModel().getValue("org");
		// Without an org, or with an org id of 0, the company fields are left as they are.
		if (orgObj == null) {
			return;
		}
		Long orgId = (Long) orgObj.getPkValue();
		if (orgId == null || orgId == 0) {
			return;
		}
		final Map<String, String> companyNameAndTaxNo = TenantUtils.getCompanyNameAndTaxNoByOrgId(orgId);
		this.getModel().setValue("company_name", companyNameAndTaxNo.get("name"));
		this.getModel().setValue("company_tax_no", companyNameAndTaxNo.get("taxNo"));
	}

	private JSONObject handleInvoice(JSONArray invoiceArray) {
		String cachedInvoiceStr = this.getView().getPageCache().get(CACHED_INVOICE);
		// JSONObject(true) and LinkedHashMap keep insertion order, so the grid lists invoices in
		// the order they were collected.
		JSONObject cachedInvoices = new JSONObject(true);
		if (!StringUtils.isEmpty(cachedInvoiceStr)) {
			cachedInvoices = new JSONObject(JSONObject.parseObject(cachedInvoiceStr, LinkedHashMap.class));
		}
		JSONObject newInvoices = new JSONObject(true);
		if (invoiceArray != null && invoiceArray.size() > 0) {
			boolean isRepeat = false;
			for (int i = 0; i < invoiceArray.size(); i++) {
				JSONObject invoice = invoiceArray.getJSONObject(i);
				String serialNo = invoice.getString("serialNo");
				newInvoices.put(serialNo, invoice);
				// A duplicate is not dropped from the batch; putAll below overwrites the cached
				// entry with the newly returned one. With cache {A,B} and returned [B,C], the tip
				// appears, the cache becomes {A,B,C} with the new B, and {B,C} is returned.
				if (cachedInvoices.containsKey(serialNo)) {
					// 数据已存在
					isRepeat = true;
				}
			}
			if (isRepeat) {
				// 提示数据重复，自动剔除
				this.getView().showTipNotification(ResManager.loadKDString("已自动剔除重复发票。", "ExpenseManagePlugin_29",
						"imc-rim-formplugin"));
			}
			cachedInvoices.putAll(newInvoices);
			// The grid is redrawn from the full merged cache, not only from the new invoices, and
			// the cache is stored after that.
			FpzsMainService.updateInvoiceGrid(this, cachedInvoices, Boolean.FALSE);
			this.getPageCache().put(CACHED_INVOICE, cachedInvoices.toJSONString());
		}

		if (newInvoices.size() > 0) {
			// Once any invoice has come back, expense type, org and reimburser are locked. Repeats
			// count too, since they are also in newInvoices.
			this.getView().setEnable(Boolean.FALSE, "expense_type", "org", "reimburser");
		}
		return newInvoices;
	}

	private void handleAttach(JSONArray attachArray, JSONObject newInvoices) {
		DynamicObjectCollection existedAttaches = this.getModel().getEntryEntity("attach_entity");
		// Seeded from rows already in attach_entity. Each added id goes into the same set, so a
		// repeat within one returned batch is skipped as well.
		Set<Long> existedAttachIds = new HashSet<>(8);
		for (DynamicObject existedAttach : existedAttaches) {
			existedAttachIds.add(existedAttach.getLong("attach_id"));
		}
		if (attachArray != null && attachArray.size() > 0) {
			boolean isRepeat = false;
			for (int j = 0; j < attachArray.size(); j++) {
				JSONObject attach = attachArray.getJSONObject(j);
				final Long attachId = attach.getLong("attachId");
				// With existing ids {1} and returned ids [1,2,2], only one row for 2 is added and
				// the repeat tip is shown.
				if (existedAttachIds.contains(attachId)) {
					// 附件id重复，剔除
					isRepeat = true;
					continue;
				}
				int index = this.getModel().createNewEntryRow("attach_entity");
				this.getModel().setValue("attach_name", attach.getString("attachName"), index);
				this.getModel().setValue("attach_type", attach.get("attachType"), index);
				this.getModel().setValue("upload_date", attach.getDate("uploadDate"), index);
				this.getModel().setValue("remark", attach.getString("remark"), index);
				this.getModel().setValue("attach_id", attach.getLong("attachId"), index);
				existedAttachIds.add(attachId);
			}
			if (isRepeat) {
				// 提示附件重复，自动去除
				this.getView().showTipNotification(ResManager.loadKDString("已自动去除重复附件。", "ExpenseManagePlugin_30",
						"imc-rim-formplugin"));
			}
		}
	}

	/**
	 * 初始化发票查看界面【编辑界面使用】
	 */
	public void initInvoiceView() {
		String expenseId = this.getModel().getDataEntity().getPkValue().toString();
		// A primary key of "0" means the bill is still new, so company details are filled before
		// the empty relation query below.
		if (StringUtils.isEmpty(expenseId) || "0".equals(expenseId)) {
			this.initCompanyInfo();
		}
		QFilter expenseRelationFilter = new QFilter("expense_id", "=", expenseId);
		// 查询已经保存的单据
		DynamicObjectCollection existedInvoiceRelation = QueryServiceHelper.query("rim_expense_relation", "serial_no",
				expenseRelationFilter.toArray());
		if (existedInvoiceRelation == null || existedInvoiceRelation.size() <= 0) {
			return;
		}
		List<String> serialNoList = new ArrayList<>(existedInvoiceRelation.size());
		for (DynamicObject existedInvoice : existedInvoiceRelation) {
			serialNoList.add(existedInvoice.getString("serial_no"));
		}
		if (CollectionUtils.isEmpty(serialNoList)) {
			return;
		}

		// Serial numbers keep the relation query's order, which updateInvoiceGrid uses to order
		// the grid.
		this.updateInvoiceGrid(serialNoList);
	}

	private void updateInvoiceGrid(List<String> serialNoList) {
		Object expenseId = this.getModel().getDataEntity().getPkValue().toString();

		QFilter invoiceFilter = new QFilter("serial_no", "in", serialNoList);
		// Looks up invoice primary keys by serial number, capped at 10000 rows; no match leaves
		// the grid and cache unchanged.
		List<Object> invoiceIdsObj = QueryServiceHelper.queryPrimaryKeys("rim_invoice",
				invoiceFilter.toArray(), null, 10000);
		if (invoiceIdsObj.size() <= 0) {
			return;
		}
		List<Long> invoiceIds = new ArrayList<>(8);
		for (Object invoiceObj : invoiceIdsObj) {
			if (invoiceObj == null) {
				continue;
			}
			invoiceIds.add((Long) invoiceObj);
		}
		JSONObject customParam = new JSONObject();
		customParam.put("sourceSys", ResManager.loadKDString("苍穹报销单管理", "ExpenseManagePlugin_31", "imc-rim-formplugin"));
		DynamicObject typeObject = (DynamicObject) this.getModel().getValue("expense_type");
		if (typeObject != null) {
			customParam.put("billType", typeObject.getString("number"));
		}
		customParam.put("billNo", this.getModel().getValue("billno"));
		customParam.put("billId", expenseId);

		Long userId = BigDecimalUtil.transDecimal(this.getModel().getValue("reimburser")).longValue();
		customParam.put("reimburser", userId);
		customParam.put("orgId", this.getModel().getValue("org"));

		final String companyTaxNo = (String) this.getModel().getValue("company_tax_no");
		final String buyerName = (String) this.getModel().getValue("company_name");
		// The buyer tax number and name are passed as one-element lists, one entry for the bill's
		// company.
		List<String> companyTaxNos = new ArrayList<>(1);
		companyTaxNos.add(companyTaxNo);
		List<String> buyerNames = new ArrayList<>(1);
		buyerNames.add(buyerName);

		customParam.put("buyer_tax_no", companyTaxNos);
		customParam.put("buyer_name", buyerNames);

		// The compliance check runs on the invoice ids and returns one JSON object per invoice,
		// carrying serialNo.
		JSONArray invoiceArray = VerifyUtil.verifyByMainIds(customParam, invoiceIds, null, true);
		logger.info("报销单管理发票合规性校验结果：" + invoiceArray);
		JSONObject invoiceObjectArray = new JSONObject(true);
		for(int i=0;i<invoiceArray.size();i++){
			JSONObject invoice = invoiceArray.getJSONObject(i);
			if(invoice!=null){
				String serialNo = invoice.getString("serialNo");
				invoiceObjectArray.put(serialNo, invoice);
			}
		}
		JSONObject invoiceArraySort = new JSONObject(true);
		// Rebuilds the relation order and drops serial numbers without a check result. With
		// relations [S2,S1,S3] and results for S1 and S2, the cache becomes {S2,S1}.
		for(String serialNo : serialNoList){
			JSONObject invoice = invoiceObjectArray.getJSONObject(serialNo);
			if(invoice!=null){
				invoiceArraySort.put(serialNo, invoice);
			}
		}
		FpzsMainService.updateInvoiceGrid(this, invoiceArraySort, Boolean.FALSE);
		// Replaces the whole cache, so invoices merged earlier in this view but not yet saved as
		// relations are dropped.
		this.getView().getPageCache().put(CACHED_INVOICE, invoiceArraySort.toJSONString());
	}


	/**
	 * 修改单据后刷新附件
	 */
	public void initAttachView() {
		String expenseId = this.getModel().getDataEntity().getPkValue().toString();
		QFilter expenseFilter = new QFilter("expense_id", "=", expenseId);
		// 查询已保存的附件关系单据
		DynamicObjectCollection attachIdObjs = QueryServiceHelper.query("rim_attach_relation", "attach_id",
				expenseFilter.toArray());
		if (attachIdObjs == null || attachIdObjs.size() == 0) {
			return;
		}

		// 去重
		List<Long> attachIds = new ArrayList<>(attachIdObjs.size());
		for (DynamicObject attachIdObj : attachIdObjs) {
			final Long attachId = attachIdObj.getLong("attach_id");
			// Duplicates are dropped while keeping first-seen order; List.contains scans the list
			// each time.
			if (attachIds.contains(attachId)) {
				continue;
			}
			attachIds.add(attachId);
		}

		MainEntityType attachEntityType = EntityMetadataCache.getDataEntityType("rim_attach");
		DynamicObject[] attachObjs = BusinessDataServiceHelper.load(attachIds.toArray(), attachEntityType);
		if (attachObjs == null || attachObjs.length == 0) {
			return;
		}
		// Existing rows are cleared only after at least one attachment has loaded; if none load,
		// the current rows stay.
		this.getModel().deleteEntryData("attach_entity");

		for (DynamicObject attach : attachObjs) {
			addNewAttach(attach);
		}
	}

	private void addNewAttach(DynamicObject attach) {
		int index = this.getModel().createNewEntryRow("attach_entity");
		// Maps rim_attach fields onto the entry row: update_time becomes upload_date and the
		// attachment's own id becomes attach_id, which handleAttach uses for its repeat check.
		this.getModel().setValue("attach_name", attach.getString("attach_name"), index);
		this.getModel().setValue("attach_type", attach.get("attach_type"), index);
		this.getModel().setValue("upload_date", attach.getDate("update_time"), index);
		this.getModel().setValue("remark", attach.getString("remark"), index);
		this.getModel().setValue("attach_id", attach.getLong("id"), index);
	}

	private void updateExpenseStatus(String expenseStatus) {
		String expenseId = this.getModel().getDataEntity().getPkValue().toString();
		QFilter expenseRelationFilter = new QFilter("expense_id", "=", expenseId);
		// 查询已经保存的单据
		DynamicObject[] expenseRelation = BusinessDataServiceHelper.load("rim_expense_relation",
				"id, status, serial_no", expenseRelationFilter.toArray());
		if (expenseRelation == null || expenseRelation.length == 0) {
			return;
		}

		List<String> serialNos = new ArrayList<>(expenseRelation.length);
		for (int i = 0; i < expenseRelation.length; i++) {
			// Every relation row of this bill gets the same status, and its serial number is
			// collected for the invoice update below.
			expenseRelation[i].set("status", expenseStatus);
			serialNos.add(expenseRelation[i].getString("serial_no"));
		}
		SaveServiceHelper.update(expenseRelation);

		// rim_expense is loaded with the same expense_id filter, and its rows take the same status
		// after the relation rows are saved.
		DynamicObject[] expenses = BusinessDataServiceHelper.load("rim_expense", "id, status",
				expenseRelationFilter.toArray());
		if (expenses != null && expenses.length > 0) {
			for (int j = 0; j < expenses.length; j++) {
				expenses[j].set("status", expenseStatus);
			}
		}
		SaveServiceHelper.update(expenses);

		ExpenseService expenseService = new ExpenseService();
		// The invoice main records are updated for the collected serial numbers, then the view is
		// refreshed so the new status shows.
		expenseService.updateInvoiceMain(serialNos, null);
		this.getView().invokeOperation("refresh");
	}

	/**
	 * 查看发票
	 */
	public void viewInvoice() {
		FormShowParameter param = new FormShowParameter();
		List<String> taxNoList = new ArrayList<>(8);
		Object expenseId = this.getModel().getDataEntity().getPkValue().toString();
		QFilter expenseRelationFilter = new QFilter("expense_id", "=", expenseId);
		// 查询已经保存的单据
		DynamicObjectCollection existedInvoices = QueryServiceHelper.query("rim_expense_relation", "serial_no",
				expenseRelationFilter.toArray());
		if (!CollectionUtils.isEmpty(existedInvoices)) {
			for (DynamicObject existedInvoice : existedInvoices) {
				// The list holds serial numbers despite its name, and it stays empty when the bill
				// has no saved relations.
				taxNoList.add(existedInvoice.getString("serial_no"));
			}
		}
		Map<String, Object> customParams = new HashMap<>(8);
		customParams.put("expenseId", expenseId);
		// The bill's primary key string is sent under both expenseId and billId.
		customParams.put("billId", expenseId);
		this.setCustomParamResource(customParams);
		customParams.put("serialList", taxNoList);
		param.setCustomParams(customParams);
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("rim_view_invoice");
		CloseCallBack closeCallBack = new CloseCallBack(this, "rim_view_invoice");
		param.setCloseCallBack(closeCallBack);
		this.getView().showForm(param);
	}

	private void showInvoiceEdit(String serialNo) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter
				.setCaption(ResManager.loadKDString("发票预览", "ExpenseManagePlugin_32", "imc-rim-formplugin"));
		Map<String, Object> customParams = new HashMap<>(8);
		customParams.put("serialNo", serialNo);
		// The preview opens read-only for the one serial number.
		customParams.put("editAllow", Boolean.FALSE);
		showParameter.setCustomParams(customParams);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setFormId("rim_inv_collect_edit");
		CloseCallBack closeCallBack = new CloseCallBack(this, "rim_inv_collect_edit");
		showParameter.setCloseCallBack(closeCallBack);
		getView().showForm(showParameter);
	}

	private void setCustomParamResource(Map<String, Object> customParams) {
		final String resource = "expense_pc";
		customParams.put("resource", resource);
		// resource, sourceSys and viewPage all carry "expense_pc".
		customParams.put("sourceSys", resource);
		customParams.put("viewPage", resource);
		DynamicObject typeObject = (DynamicObject) this.getModel().getValue("expense_type");
		String billType = null;
		if (typeObject != null) {
			billType = typeObject.getString("number");
			customParams.put("billType", billType);
		}
		// entityId is always put and is null when no expense type is selected, while billType is
		// only put when a type is selected.
		customParams.put("entityId", billType);
		customParams.put("orgId", DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org")));

		List<Map<String, String>> list = new ArrayList<>(8);
		Map<String, String> map = new HashMap<>(8);
		map.put("taxNo", (String) this.getModel().getValue("company_tax_no"));
		map.put("name", (String) this.getModel().getValue("company_name"));
		list.add(map);
		// companyInfo is a one-element list holding the form's current company tax number and
		// name.
		customParams.put("companyInfo", list);
	}
}
