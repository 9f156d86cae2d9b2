/*
 * Runs a form page that builds and confirms the taxpayer's drawback statistics table for the
 * selected org or tax org. It resolves the tax number and company name, embeds a filtered invoice
 * list in a flex panel, queries the table, and fills the current entry grid. Query and confirm
 * operations first pass through beforeDoOperation, which logs in to the tax channel and may ask
 * the user to pick an account; afterDoOperation then hands the operation to doOperate. The page
 * cache holds the channel type under "dktype"+taxNo, the chosen account under
 * "specifiedAccount:"+taxNo, and the pending operation key while the account dialog is open. A
 * wizard shows progress: step 0 while querying, step 1 once a table is shown, step 2 after
 * confirmation.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.StatisticsStatusEnum;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.DeductStatisticsService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.AllEleAuthUtil;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * The class is also the before-F7 listener of the org field, registered in registerListener.
 */
public class DrawbackStatisticsPlugin extends LicenseFormPlugin implements BeforeF7SelectListener {

	private static Log LOGGER = LogFactory.getLog(DrawbackStatisticsPlugin.class);

	/**
	 * Key of the grid entity holding the current statistics rows; every fill clears it first so
	 * rows never pile up across queries.
	 */
	private static final String CURRENT_STATISTICSE_NTRYENTITY = "entryentity_cur";
	private static final String CURRENT_WIZARDAP = "wizardap";
	private static final String KEY_DATA_FLEX = "flex_current_invoice";
	private static final String BATCH_NO_CREATE_STATISTICS = "batch_no_create_statistics";
	private static final String BATCH_NO_CANCEL_STATISTICS = "batch_no_cancel_statistics";
	private static final String BATCH_NO_CONFIRM_STATISTICS = "batch_no_confirm_statistics";
	private static final String TAX_NO = "tax_no";
	private static final String COMPANY_NAME = "company_name";
	public static final String QUERY_CURRENT_STATISTICS = "query_current_statistics";
	/**
	 * Used as the operation key, the button key and the confirm dialog callback id, so all three
	 * must stay equal.
	 */
	private static final String CONFIRM_STATISTICS = "confirm_statistics";

	@Override
	public void registerListener(EventObject e) {
		this.addItemClickListeners("toolbarap");
		// The org control must be a base-data field for this cast to work.
		BasedataEdit base = ((BasedataEdit) this.getView().getControl("org"));
		base.addBeforeF7SelectListener(this);
		addItemClickListeners(new String[] { "advcontoolbarap11" });

	}

	@Override
	public void initialize() {
		super.initialize();

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The org defaults to the request's org before setCompanyInfo runs, because that method
		// resolves the company from this field.
		getModel().setValue("org", RequestContext.get().getOrgId());
		setCompanyInfo();

		initView();
		// With config unit_test_flag equal to "1" the invoice list opens at once; otherwise it is
		// queued as the "queryInvoice" client callback, which clientCallBack answers by opening
		// it.
		String unittestFlag = RimConfigUtils.getConfig("unit_test_flag");
		if ("1".equals(unittestFlag)) {
			showInvoiceLists(this.getCurrentOrgId());
		} else {
			getView().addClientCallBack("queryInvoice", 100);
		}
	}

	/**
	 * Puts the page back in its starting state: confirm button and status label hidden, wizard on
	 * step 0 "process", status text built from an empty code, and an empty grid.
	 */
	private void initView() {
		getView().setVisible(Boolean.FALSE, new String[] { "confirm_statistics" });
		getView().setVisible(false, new String[] { "label_statistics_status" });
		setStep(CURRENT_WIZARDAP, 0, "process");
		setStatisticsStatus("");
		getModel().deleteEntryData(CURRENT_STATISTICSE_NTRYENTITY);
	}

	/**
	 * Looks up name and tax number for the org and tax org; a missing or empty value becomes "",
	 * so the labels and the tax_no and company_name fields that later methods read are never null.
	 */
	private void setCompanyInfo() {
		Map<String, String> companyInfo = DeductStatisticsService.getCompanyNameAndTaxNo(this.getCurrentOrgId(),
				this.getTaxOrgId());
		String taxNo = "";
		String companyName = "";
		if (!CollectionUtils.isEmpty(companyInfo)) {
			taxNo = Optional.ofNullable(companyInfo.get("taxNo")).filter(StringUtils::isNotEmpty).orElse("");
			companyName = Optional.ofNullable(companyInfo.get("name")).filter(StringUtils::isNotEmpty).orElse("");
		}
		Label labeCurrentName = (Label) this.getView().getControl("label_cur_name");
		labeCurrentName.setText(
				String.format(ResManager.loadKDString("纳税人名称:%s", "DrawbackStatisticsPlugin_26", "imc-rim-formplugin"), companyName));
		Label labelCurrentTaxno = (Label) this.getView().getControl("label_cur_taxno");
		labelCurrentTaxno.setText(
				String.format(ResManager.loadKDString("纳税人识别号:%s", "DrawbackStatisticsPlugin_27", "imc-rim-formplugin"), taxNo));
		getModel().setValue(TAX_NO, taxNo);
		getModel().setValue(COMPANY_NAME, companyName);
		// Channel type "5" forces query type "1" and locks the choice, since
		// queryCurrentStatistics supports only that type there. getDkType caches the type per tax
		// number for the life of the page.
		String dkType = getDkType(taxNo);
		if ("5".equals(dkType)) {
			getModel().setValue("querytype_group", "1");
			getView().setEnable(Boolean.valueOf(false), new String[] { "querytype_group" });
		} else {
			getView().setEnable(Boolean.valueOf(true), new String[] { "querytype_group" });
		}
	}

	/**
	 * Opens the invoice list inside the flex_current_invoice panel, restricted to invoices that
	 * can be counted for the current period.
	 */
	private void showInvoiceLists(Long orgId) {
		String taxNo = (String) this.getModel().getValue("tax_no");
		ListShowParameter showParameter = new ListShowParameter();
		ListFilterParameter listFilterParameter = new ListFilterParameter();
		showParameter.setFormId("bos_list");
		Map<String, Object> parameter = this.getView().getFormShowParameter().getCustomParams();
		// The bill form defaults to rim_invoice unless the page was opened with a non-blank
		// mainformid custom parameter.
		String formId = "rim_invoice";
		Object mainFormId = parameter.get("mainformid");
		if (StringUtils.isNotBlank(mainFormId)) {
			formId = mainFormId.toString();
		}
		showParameter.setBillFormId(formId);
		Map<String, Object> customParams = new HashMap();
		// Copies every incoming custom parameter so the list gets them along with the overrides
		// put after this line.
		customParams.putAll(parameter);
		// 要屏蔽的或要过滤的值
		customParams.put("querytype", "drawback_period");
		customParams.put("invoicetype", 0L);
		// 表示要按照上下级查询发票
		customParams.put("goupanddown", "1");

		DeductionConstant.getSkssq(taxNo);
		Date currTaxPeriod = (Date) this.getModel().getValue("curr_tax_period");
		// The period is cut to the first day of its month, so a value mid-month becomes the 1st;
		// the same date feeds the JSON filters and q5, so both match invoices stored by month.
		Date taxPeriod = DateUtils.getFirstDateOfMonth(currTaxPeriod);
		//用于清单页面过滤
		JSONObject orgFilter = new JSONObject();
		if(orgId != null){
			orgFilter.put("org", orgId);
		}
		Long taxOrgId = this.getTaxOrgId();
		if(taxOrgId != null){
			orgFilter.put("tax_org", taxOrgId);
		}
		orgFilter.put("tax_period", taxPeriod);
		customParams.put("filters", orgFilter);

		List<QFilter> filters = new ArrayList(5);
		filters.add(new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getVatDrawbackTypesAndHGJKS()));
		QFilter q1 = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
		QFilter q2 = new QFilter("delete", "=", "1");
		QFilter q3 = new QFilter("buyer_tax_no", "=", taxNo);
		//只能勾选入账用途为出口抵扣的发票
		QFilter q4 = new QFilter("deduction_purpose", "=", "3");
		//只能勾选所属期为当前纳税申报期的发票
		QFilter q5 = new QFilter("tax_period", "=", taxPeriod);
		//只能勾选查验状态为查验成功、扫码成功的发票
		QFilter q6 = new QFilter("check_status", "in", CheckContant.getSuccessStatus());
		String type = (String) this.getModel().getValue("querytype_group");
		// Query type "1" admits authenticate_flag "2" or "3"; any other value, including null,
		// admits only "1".
		QFilter q7;
		if ("1".equals(type)) {
			q7 = new QFilter("authenticate_flag", "in", new String[] { "2", "3" });
		} else {
			q7 = new QFilter("authenticate_flag", "in", new String[]{"1"});
		}
		filters.add(q1);
		filters.add(q2);
		filters.add(q6);
		filters.add(q3);
		filters.add(q7);
		filters.add(q5);
		filters.add(q4);

		listFilterParameter.setQFilters(filters);

		showParameter.setCaption(ResManager.loadKDString("当期退税勾选发票", "DrawbackStatisticsPlugin_28", "imc-rim-formplugin"));
		showParameter.setShowTitle(false);
		showParameter.setCustomParams(customParams);
		// Close callback id "rim_invoice" is handled in closedCallBack, where a returned "close"
		// also closes this page.
		showParameter.setCloseCallBack(new CloseCallBack(this, "rim_invoice"));
		showParameter.setListFilterParameter(listFilterParameter);
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey("flex_current_invoice");
		this.getView().showForm(showParameter);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String fieldKey = e.getProperty().getName();
		// Any of these four fields changing reloads the company, resets the page and re-queues the
		// list; other fields are ignored.
		if ("org".equals(fieldKey) || "taxorg".equals(fieldKey) || "curr_tax_period".equals(fieldKey) || "querytype_group".equals(fieldKey)) {
			setCompanyInfo();
			initView();

			getView().addClientCallBack("queryInvoice", 100);
		}

	}

	@Override
	public void clientCallBack(ClientCallBackEvent e) {
		String name = e.getName();
		String batchNo = null;
		if ("queryInvoice".equals(name)) {
			showInvoiceLists(this.getCurrentOrgId());
		}

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Only a Yes on the confirm dialog continues; No or any other callback id does nothing.
		if (CONFIRM_STATISTICS.equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
			String taxNo = (String) this.getModel().getValue("tax_no");
			String dkType = getDkType(taxNo);
			DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, this.getCurrentOrgId(),
					this);
			// A fresh batch number per confirmation ties the channel call to the select log
			// written on success.
			String batchNo = UUID.getBatchNoByTaxNo(taxNo);
			JSONObject param = new JSONObject();
			param.put("taxNo", taxNo);
			param.put("batchNo", batchNo);
			param.put("userId", RequestContext.get().getUserId());
			// May be null when no account has been chosen for this tax number.
			param.put("specifiedAccount", getPageCache().get("specifiedAccount:" + taxNo));
			JSONObject createResult = deductService.drawbackStatisticConfirm(param);

			if (ResultContant.isSuccess(createResult)) {
				this.getView().showSuccessNotification(
						ResManager.loadKDString("确认退税统计表成功。", "DrawbackStatisticsPlugin_29", "imc-rim-formplugin"));
				// Success moves the wizard to its final step.
				setStep(CURRENT_WIZARDAP, 2, "finish");
				JSONObject data = createResult.getJSONObject("data");
				// operateTime stays null when the result has no data object.
				Date operateTime = null;
				if (data != null) {
					operateTime = data.getDate("operateTime");
				}

				DeductInvoiceOperateService deductInvoiceOperateService = new DeductInvoiceOperateService();
				// Passes "2" and {"3"} to updateAuthenticateFlag for the tax number, using the
				// first day of the current calendar month rather than curr_tax_period.
				deductInvoiceOperateService.updateAuthenticateFlag("2", taxNo, DateUtils.getFirstDateOfMonth(new Date()), operateTime, new String[] { "3"});
				// Writes the select log with operation type "10" under the same batch number.
				inserSelectLog(batchNo, "10");
				// 确认完后收起确认按钮
				this.getView().setVisible(Boolean.FALSE, new String[] { CONFIRM_STATISTICS });
				setStatisticsStatus(StatisticsStatusEnum.CONFIRMED.getCode());
			} else {
				// Failure shows the channel's description, or an empty text when the result is
				// null.
				this.getView().showTipNotification(String.format(
						ResManager.loadKDString("确认退税统计表失败:%1$s。", "DrawbackStatisticsPlugin_24", "imc-rim-formplugin"),
						(createResult != null) ? createResult.getString("description") : ""));
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate oprate = (FormOperate) args.getSource();
		String operationKey = oprate.getOperateKey();

		// Only the query and confirm operations need a channel login; export and other keys pass
		// unchecked.
		if (QUERY_CURRENT_STATISTICS.equals(operationKey) || CONFIRM_STATISTICS.equals(operationKey)) {
			String taxNo = (String) getModel().getValue(TAX_NO);
			// Small-scale taxpayers are stopped before any channel is contacted.
			if (TenantUtils.isSmallScaleTaxpayer(taxNo)) {
				getView().showErrorNotification(ErrorType.SMALL_SCALE_TAXPAYER_DEDUCT.getName());
				args.setCancel(true);
				return;
			}
			// Reads the type straight from DeductionConstant, not through the page-cached
			// getDkType.
			String dkType = DeductionConstant.getDkType(taxNo);

			// 判断纳税人进项是否支持选择登录处理
			if ("4".equals(dkType) && DeductInvoiceOperateService.isManualChooseMode()) {
				String cacheKey = "specifiedAccount:" + taxNo;
				String cacheValue = getPageCache().get(cacheKey);
				// 缓存中存在指定的账号，则直接使用该账号
				if (StringUtils.isNotBlank(cacheValue)) {
					NewEtaxDeductService deductService = new NewEtaxDeductService(this.getCurrentOrgId());
					JSONObject loginResult = deductService.login(taxNo, cacheValue, operationKey, this);
					// 登录失败
					if (!ResultContant.isSuccess(loginResult)) {
						// A NEED_LOGIN code shows no error, as the login call is given this form
						// to carry on from; any other failure shows its description.
						if (!ErrorType.NEED_LOGIN.getCode().equals(loginResult.getString("errcode"))) {
							getView().showErrorNotification(loginResult.getString("description"));
						}
						args.setCancel(true);
					}
					return;
				}

				// 获取账号信息
				List<JSONObject> accounts = (List) AllEleAuthUtil
						.getAllAvailableInputAccounts(Collections.singletonList(taxNo)).get(taxNo);
				// 多个账号弹窗选择
				if (accounts != null && accounts.size() > 1) {
					getPageCache().put("chooseAccountTitle", operationKey);
					JSONObject taxNoInfos = new JSONObject();
					JSONObject taxNoInfo = new JSONObject();
					taxNoInfos.put(taxNo, taxNoInfo);
					Map<String, List<JSONObject>> returnAccountMap = new HashMap<>(4);
					returnAccountMap.put(taxNo, accounts);
					Map<String, Object> customParams = new HashMap<>(8);
					customParams.put("taxNoInfos", taxNoInfos);
					customParams.put("accountMap", returnAccountMap);
					ViewUtil.openDialog(this, null, customParams, "rim_choose_e_account_list",
							"choose_account_callback");
					args.setCancel(true);
					return;
				}
				// 唯一可选账号，直接登录
				else if (accounts != null && accounts.size() == 1) {
					String account = accounts.get(0).getString("account");
					NewEtaxDeductService deductService = new NewEtaxDeductService(this.getCurrentOrgId());
					JSONObject loginResult = deductService.login(taxNo, account, operationKey, this);
					// 登录成功后更新缓存指定账号
					if (ResultContant.isSuccess(loginResult)) {
						getPageCache().put("specifiedAccount:" + taxNo, account);
					} else {
						if (!ErrorType.NEED_LOGIN.getCode().equals(loginResult.getString("errcode"))) {
							getView().showErrorNotification(loginResult.getString("description"));
						}
						args.setCancel(true);
					}
					return;
				}
			}

			// A null or empty account list falls through to here, as do all other channel types.
			DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, this.getCurrentOrgId());
			// Without a configured channel there is nothing to log in to; the operation then reports the
			// missing organization or the channel error itself.
			JSONObject loginResult = deductService == null ? null : deductService.login(taxNo, operationKey, this);

			// A null login result lets the operation run.
			if (loginResult != null && !ResultContant.isSuccess(loginResult)) {
				if (!ErrorType.NEED_LOGIN.getCode().equals(loginResult.getString("errcode"))) {
					getView().showErrorNotification(loginResult.getString("description"));
				}
				args.setCancel(true);
			}
		}
	}

	/**
	 * Resets the wizard to step 0, then fills the grid from the channel, or from local invoices
	 * for channel type "5".
	 */
	private void queryCurrentStatistics() {
		setStep(CURRENT_WIZARDAP, 0, "process");
		String taxNo = (String) this.getModel().getValue("tax_no");
		String dkType = this.getDkType(taxNo);
		Date taxPeriod = (Date) this.getModel().getValue("curr_tax_period");
		String queryType = (String) this.getModel().getValue("querytype_group");
		// Type "5" is computed locally for query type "1"; any other query type only gets an
		// error. Either way the channel call below is skipped.
		if ("5".equals(dkType)) {
			if ("1".equals(queryType)) {
				getlqCurrentStatistics(taxNo, taxPeriod);
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString("暂不支持乐企通道退税统计。", "DrawbackStatisticsPlugin_36", "imc-rim-formplugin"));
			}
			return;
		}

		DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, this.getCurrentOrgId(), this);
		if (deductService == null) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("税局接口配置错误", "DrawbackStatisticsPlugin_30", "imc-rim-formplugin"));
			return;
		}
		JSONObject param = new JSONObject();
		param.put("taxNo", taxNo);
		// The period is sent as six digits, year then month.
		param.put("taxPeriod", DateUtils.format(taxPeriod, "yyyyMM"));
		param.put("queryType", queryType);
		// A cached account is passed on so the query uses the account the user logged in with.
		String specAccount = getPageCache().get("specifiedAccount:" + taxNo);
		if (StringUtils.isNotBlank(specAccount)) {
			param.put("specifiedAccount", specAccount);
		}
		JSONObject queryJson = deductService.getDrawbackStatisticTable(param);
		if (ResultContant.isSuccess(queryJson)) {
			addCurrentStatisticsModel(queryJson);
		} else {
			if (queryJson != null) {
				// Error code "10068" shows the channel's description as is, without the
				// query-failed prefix; a null result shows nothing.
				if ("10068".equals(queryJson.getString("errcode"))) {
					this.getView().showTipNotification(queryJson.getString("description"));
					return;
				}
				this.getView().showTipNotification(
						String.format(ResManager.loadKDString("查询统计表失败:%1$s", "DrawbackStatisticsPlugin_31", "imc-rim-formplugin"),
								queryJson.getString("description")));
			}
		}
	}

	/**
	 * Builds the table from local invoice records instead of the channel, so the confirm button
	 * stays hidden and the wizard jumps to step 1.
	 */
	private void getlqCurrentStatistics(String taxNo, Date taxPeriod) {
		this.getView().setVisible(Boolean.FALSE, new String[] { CONFIRM_STATISTICS });
		Label labelCurPeriod = (Label) this.getView().getControl("label_cur_period");
		setStep(CURRENT_WIZARDAP, 1, "finish");
		String taxPeriods = DateUtils.format(taxPeriod, "yyyyMM");
		labelCurPeriod.setText(
				String.format(ResManager.loadKDString("当前属期:%s", "DrawbackStatisticsPlugin_25", "imc-rim-formplugin"), taxPeriods));
		// The query is limited to the org, or to the tax org when only that is filled.
		Long orgId = this.getCurrentOrgId();
		Date beginDate = DateUtils.getFirstDateOfMonth(taxPeriod);
		QFilter q1 = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
		QFilter q2 = new QFilter("delete", "=", "1");
		QFilter q3 = new QFilter("buyer_tax_no", "=", taxNo);
		QFilter q4 = new QFilter("tax_period", "=", beginDate);
		QFilter q5 = new QFilter("authenticate_flag", "in", new String[] { "2", "3" });
		QFilter q6 = new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getVatDrawbackTypesAndHGJKS());
		QFilter q7 = new QFilter("deduction_purpose", "=", "3");
		// q8 limits by org when one is chosen, otherwise by tax org.
		QFilter q8 = orgId != null ? new QFilter("org", "=", orgId) : new QFilter("tax_org", "=", this.getTaxOrgId());
		DynamicObjectCollection rimInvoices = QueryServiceHelper.query("rim_invoice",
				"id,invoice_type,effective_tax_amount", new QFilter[] { q4, q5, q6, q7, q8, q1, q2, q3 });
		int invoiceNum = 0;
		int hgjksNum = 0;
		BigDecimal invoiceTaxAmount = BigDecimal.ZERO;
		BigDecimal hgjksTaxAmount = BigDecimal.ZERO;
		// Counts and sums effective tax per bucket: HGJKS type apart, all other types together.
		// Two ordinary invoices with 10.00 and 5.50 and one HGJKS with 3.00 give "2~0~15.50" and
		// "1~0~3.00".
		for (DynamicObject invoice : rimInvoices) {
			long invoiceType = invoice.getLong("invoice_type");
			BigDecimal effectiveTaxAmount = invoice.getBigDecimal("effective_tax_amount");
			if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
				hgjksNum++;
				hgjksTaxAmount = hgjksTaxAmount.add(effectiveTaxAmount);
			} else {
				invoiceNum++;
				invoiceTaxAmount = invoiceTaxAmount.add(effectiveTaxAmount);
			}
		}
		// Both summary rows, types "4" and "21", are added even when a count is zero; the middle
		// amount field is always "0".
		getModel().deleteEntryData(CURRENT_STATISTICSE_NTRYENTITY);
		String zzszp = invoiceNum + "~0~" + invoiceTaxAmount.toString();
		addStatisticsData("4", zzszp);
		String hgjks = hgjksNum + "~0~" + hgjksTaxAmount.toString();
		addStatisticsData("21", hgjks);
	}

	/**
	 * Expects a success result carrying a data object; fills the period label, status, confirm
	 * button, wizard and grid from it.
	 */
	private void addCurrentStatisticsModel(JSONObject queryJson) {
		JSONObject data = queryJson.getJSONObject("data");
		Label labelCurrPeriod = (Label) this.getView().getControl("label_cur_period");
		// The period comes from taxPeriod, else skssq, else "".
		String taxPeriod = data.getString("taxPeriod");
		if (StringUtils.isEmpty(taxPeriod)) {
			taxPeriod = data.getString("skssq");
		}
		taxPeriod = Optional.ofNullable(taxPeriod).orElse("");
		labelCurrPeriod
				.setText(String.format(ResManager.loadKDString("当前属期:%s", "DrawbackStatisticsPlugin_25", "imc-rim-formplugin"),
						taxPeriod));
		setStatisticsStatus(StatisticsStatusEnum.CREATED_CONFIRM.getCode());
		data.getString("skssq");

		Boolean show = Boolean.TRUE;
		Boolean hide = Boolean.FALSE;
		LocalDate now = LocalDate.now();
		// The confirm button is shown only when the returned period equals the current calendar
		// month as yyyyMM; an earlier month or an empty period hides it.
		boolean same = taxPeriod.equals(DateTimeFormatter.ofPattern("yyyyMM").format(now));
		String type = (String) this.getModel().getValue("querytype_group");

		if (same) {
			this.getView().setVisible(show, new String[] { CONFIRM_STATISTICS });
		} else {
			this.getView().setVisible(hide, new String[] { CONFIRM_STATISTICS });
		}
		setStep(CURRENT_WIZARDAP, 1, "finish");
		
		Date currTaxPeriod = (Date) this.getModel().getValue("curr_tax_period");
		String currTaxPeriodString = DateUtils.format(currTaxPeriod, "yyyyMM");
		String nowTaxPeriod = DateUtils.format(new Date(), "yyyyMM");
		// The status label appears only when curr_tax_period is the current calendar month and
		// query type is "0".
		if (nowTaxPeriod.equals(currTaxPeriodString) && type.equals("0")) {
			getView().setVisible(true, new String[] { "label_statistics_status" });
		} else {
			getView().setVisible(false, new String[] { "label_statistics_status" });
		}
		// The grid is cleared, then gets summary rows from the zzszp and hgjks strings when
		// present, then one row per tjInfoArr entry.
		getModel().deleteEntryData(CURRENT_STATISTICSE_NTRYENTITY);
		String zzszp = data.getString("zzszp");
		String hgjks = data.getString("hgjks");
		if(StringUtils.isNotEmpty(zzszp)){
			addStatisticsData("4", zzszp);
		}
		if(StringUtils.isNotEmpty(hgjks)){
			addStatisticsData("21", hgjks);
		}
		JSONArray tjInfoArr = data.getJSONArray("tjInfoArr");
		if(CollectionUtils.isEmpty(tjInfoArr)){
			return;
		}
		for (int i = 0; i < tjInfoArr.size(); i++) {
			JSONObject record = tjInfoArr.getJSONObject(i);
			String invoiceType = record.getString("invoiceType");
			// Entries with invoiceType "99" are skipped and never become rows.
			if("99".equals(invoiceType)){
				continue;
			}
			int row = getModel().createNewEntryRow(CURRENT_STATISTICSE_NTRYENTITY);
			this.getModel().setValue("c_deduct_invoice_type", invoiceType, row);
			this.getModel().setValue("c_deduct_num", record.getString("deductibleNum"), row);
			this.getModel().setValue("c_deduct_invoice_amount",
					BigDecimalUtil.transDecimal(record.get("deductibleAmount")), row);
			this.getModel().setValue("c_deducteffectiveamount",
					BigDecimalUtil.transDecimal(record.get("deductibleTax")), row);
			
		}
	}

	/**
	 * Splits a "count~amount~tax" string into one new grid row. "3~120.00~15.60" sets count 3,
	 * amount 120.00 and tax 15.60; "3" alone sets only the count. Java's split drops trailing
	 * empty parts, so "3~~" also sets only the count.
	 */
	private void addStatisticsData(String invoiceType, String statisticsData) {
		int row = getModel().createNewEntryRow(CURRENT_STATISTICSE_NTRYENTITY);
		String[] split = statisticsData.split("~");
		int size = split.length;
		this.getModel().setValue("c_deduct_invoice_type", invoiceType, row);
		this.getModel().setValue("c_deduct_num", split[0], row);
		if (size > 1) {
			this.getModel().setValue("c_deduct_invoice_amount", BigDecimalUtil.transDecimal(split[1]), row);
		}
		if (size > 2) {
			this.getModel().setValue("c_deducteffectiveamount", BigDecimalUtil.transDecimal(split[2]), row);
		}
	}

	/**
	 * 设置步骤条当前步骤
	 * 
	 * @param key
	 * @param step
	 * @param status
	 */
	private void setStep(String key, int step, String status) {
		// The wizard takes its step index and status ("process" or "finish") as one map.
		Wizard wizard = (Wizard) this.getControl(key);
		Map<String, Object> currentStepMap = new HashMap();
		currentStepMap.put("currentStep", step);
		currentStepMap.put("currentStatus", status);
		wizard.setWizardCurrentStep(currentStepMap);
	}

	/**
	 * Returns null when no org is chosen; callers then fall back to the tax org or pass null on.
	 */
	private Long getCurrentOrgId() {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		Long orgId = null;
		if (org != null) {
			orgId = org.getLong("id");
		}
		return orgId;
	}

	private Long getTaxOrgId() {
		DynamicObject taxorg = (DynamicObject) this.getModel().getValue("taxorg");
		Long taxorgId = null;
		if (taxorg != null) {
			taxorgId = taxorg.getLong("id");
		}
		return taxorgId;
	}

	/**
	 * Turns a status code into its display name; initView passes an empty code.
	 */
	private void setStatisticsStatus(String status) {
		Label labelStatus = (Label) this.getView().getControl("label_statistics_status");
		labelStatus.setText(String.format(ResManager.loadKDString("统计表状态：%s", "DrawbackStatisticsPlugin_37", "imc-rim-formplugin"),
				StatisticsStatusEnum.getNameByCode(status)));
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
	}

	/**
	 * 保存勾选操作日志
	 * 
	 * @param batchNo
	 * @param operateType
	 */
	private void inserSelectLog(String batchNo, String operateType) {
		String taxNo = (String) getModel().getValue("tax_no");
		// The log is written against the org, or the tax org when no org is chosen, with the
		// current calendar month as period.
		Long orgId = this.getCurrentOrgId() != null ? this.getCurrentOrgId() : this.getTaxOrgId();
		DeductStatisticsService.inserSelectLog(batchNo, taxNo, orgId, operateType,
				DateUtils.format(new Date(), "yyyyMM"));
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// Every operation key goes on to doOperate, which ignores keys it does not handle.
		doOperate(operateKey);
	}

	/**
	 * Dispatches a page operation, from afterDoOperation or after an account is chosen in
	 * closedCallBack; it needs an org or a tax org first.
	 */
	private void doOperate(String operateKey) {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		DynamicObject taxorg = (DynamicObject) this.getModel().getValue("taxorg");
		if (ObjectUtils.isEmpty(org) && ObjectUtils.isEmpty(taxorg)) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("核算组织和税务组织不能同时为空", "DrawbackStatisticsPlugin_33", "imc-rim-formplugin"));
			return;
		}
		switch (operateKey) {
		case QUERY_CURRENT_STATISTICS:
			queryCurrentStatistics();
			break;
		case CONFIRM_STATISTICS:
			// Confirmation runs only after a Yes in this dialog, whose answer comes back in
			// confirmCallBack under CONFIRM_STATISTICS.
			this.getView().showConfirm(ResManager.loadKDString("确定要确认退税勾选统计表吗?", "DrawbackStatisticsPlugin_34", "imc-rim-formplugin"),
					ResManager.loadKDString("注意：确认签名成功后，无法撤销。", "DrawbackStatisticsPlugin_35", "imc-rim-formplugin"), MessageBoxOptions.YesNo,
					ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_STATISTICS), null);
			break;
		case "export":
			exportData();
			break;
		}
	}

	/**
	 * 导出页面的统计表
	 */
	private void exportData() {
		// Exports the rows now in the grid, so an empty grid stops here with a tip.
		DynamicObjectCollection entries = getModel().getEntryEntity(CURRENT_STATISTICSE_NTRYENTITY);
		if (entries.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("暂无统计数据。", "DrawbackStatisticsPlugin_38", "imc-rim-formplugin"));
			return;
		}
		String taxNo = (String) getModel().getValue(TAX_NO);
		String taxPeriod = DateUtils.format((Date) getModel().getValue("curr_tax_period"), "yyyyMM");
		JSONObject result = DeductStatisticsService.exportData(entries, null, this.getCurrentOrgId(), taxNo,
				(String) getModel().getValue(COMPANY_NAME), null,
				ResManager.loadKDString("退税勾选统计表", "DrawbackStatisticsPlugin_39", "imc-rim-formplugin"), taxPeriod);
		// On success data is a file URL; temporary file permission is granted for it before the
		// page opens it.
		if (ResultContant.isSuccess(result)) {
			PermissionUtils.addTempFilePermission(result.getString("data"), this.getView().getEntityId(), "1O2SPYDXPUDW", 5000);
			this.getView().openUrl(result.getString("data"));
		} else {
			this.getView().showTipNotification(result.getString("description"));
		}
	}

	private String getDkType(String taxNo) {
		// Caches the channel type per tax number; an empty result is not kept, so it is looked up
		// again on the next call.
		String pageCacheKey = "dktype" + taxNo;
		String dkType = getPageCache().get(pageCacheKey);
		if (StringUtils.isEmpty(dkType)) {
			dkType = DeductionConstant.getDkType(taxNo);
			getPageCache().put(pageCacheKey, dkType);
		}
		return dkType;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if ("rim_invoice".equals(actionId)) {
			// Only a "close" return from the embedded list closes this page.
			if ("close".equals(closedCallBackEvent.getReturnData())) {
				// 如果为关闭动作则关闭当前页面
				this.getView().close();
			}
		} else if ("choose_account_callback".equals(actionId)) {
			Object returnData = closedCallBackEvent.getReturnData();
			// A dismissed chooser returns null and resumes nothing.
			if (returnData == null) {
				return;
			}
			String returnDataStr = SerializationUtils.toJsonString(returnData);
			JSONObject accountMapTemp = JSONObject.parseObject(returnDataStr);
			String flexTitle = getPageCache().get("chooseAccountTitle");
			String taxNo = (String) getModel().getValue(TAX_NO);
			// The chooser returns a map keyed by tax number whose entry holds specifiedAccount.
			JSONObject jsonObject = accountMapTemp.getJSONObject(taxNo);
			String specifiedAccount = jsonObject != null ? jsonObject.getString("specifiedAccount") : null;
			// A chosen account is logged in first; on success it is cached and the stored
			// operation reruns, while on failure the operation is dropped.
			if (StringUtils.isNotEmpty(specifiedAccount)) {
				NewEtaxDeductService deductService = new NewEtaxDeductService(this.getCurrentOrgId());
				JSONObject loginResult = deductService.login(taxNo, specifiedAccount, flexTitle, this);
				if (ResultContant.isSuccess(loginResult)) {
					getPageCache().put("specifiedAccount:" + taxNo, specifiedAccount);
					doOperate(flexTitle);
				} else {
					if (!ErrorType.NEED_LOGIN.getCode().equals(loginResult.getString("errcode"))) {
						getView().showErrorNotification(loginResult.getString("description"));
					}
				}
			} else {
				// With no account chosen the stored operation runs without a new login.
				doOperate(flexTitle);
			}
		}
	}
}
