/*
 * Drives a read-only view of the covers, invoices and attachments that belong to one or more
 * expense bills, to an electronic voucher, or to a list of serial numbers. loadCustomControlMetas
 * resolves the request from the show parameters or from a cached event-code body. It fetches each
 * bill's message through ExpenseRelationServiceAdapter and builds two generated panel trees per
 * bill: thumbnails for the image tab and rows for the list tab. Meanwhile it writes the items,
 * attachment groups, running totals and navigation lists into the page cache. afterCreateNewData
 * then runs initView, which reads that cache, so it depends on the metadata step having filled it
 * for the same page. Clicks on generated controls, which onGetControl turns into listening
 * controls, are decoded from their keys to pick an item; showInvoiceInfo then fills the
 * single-item form or the mixture card entry and sends preview URLs to a custom control.
 */
package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.constant.FpzsConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.expense.service.VoucherService;
import kd.imc.rim.common.invoice.collector.InvoiceSalesListService;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.fpzs.FpzsCommonService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.recognitionnew.task.FileGenerateTask;
import kd.imc.rim.common.multitenant.service.MultiTenantService;
import kd.imc.rim.common.multitenant.service.impl.ExpenseRelationServiceAdapter;
import kd.imc.rim.common.multitenant.service.impl.FpzsViewInvoiceServiceAdapter;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.CurrencyUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.InvoiceConfigUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.formplugin.downloadcenter.AttachFileDownloadService;
import kd.imc.rim.formplugin.downloadcenter.InvoiceFileDownloadService;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * 发票详情
 */
public class FpzsViewInvoicesPlugin extends AbstractFormPlugin implements TabSelectListener, HyperLinkClickListener, RowClickEventListener {
	/**
	 * Page-cache key, not a flag value: loadCustomControlMetas stores "0" under this key when
	 * covers must be hidden, and createRootMeuns reads it back for every bill to decide whether
	 * the cover group is built.
	 */
	private static final String KEY_SHOW_COVER = "1";

	private static Log LOGGER = LogFactory.getLog(FpzsViewInvoicesPlugin.class);

	/**
	 * Set by createGroupPanel to the prefixed viewIndex of the first item in a bill's group number
	 * 1; being static, it is shared by all instances of this plugin class in the JVM rather than
	 * kept per page.
	 */
	private static String defaultTypeId;

	/**
	 * Prefix of the page-cache entry that maps every cached item's raw viewIndex to its JSON; the
	 * page id is appended to it, so the full key is viewdata followed by the page id.
	 */
	private static final String INVOICES_CACHE_KEY = "viewdata";

	private static final String CUSTOM_PARAMS_CACHE_KEY = "customParams";

	/**图片*/
	private static final String INVOICE_IMAGEAP = "invoice_imageap";

	/**封面*/
	private static final String COVER_IMAGEAP = "cover_imageap";
	
	/**树*/
	private static final String KEY_TYPE_TREE = "treeviewap";
	
	/**页签*/
	private static final String TABAP = "tabap";
	
	/**图片页签*/
	private static final String IMAGE_TAB = "image_tab";
	/**
	 * Operation keys of the card-entry buttons in the mixture view; the _v variants are the
	 * matching buttons on the single-item form. setValueToUrlMap and the isShow helpers test op
	 * names with contains, so a _v key also matches its base key, e.g. view_original_file_v
	 * contains view_original_file.
	 */
	private static final String CREATE_IMAGE_FILE = "create_image_file";
	private static final String CREATE_IMAGE_FILE_V = "create_image_file_v";
	private static String VIEW_ORIGINAL_FILE = "view_original_file";
	private static String VIEW_ORIGINAL_FILE_V = "view_original_file_v";

	/**
	 * 显示电子销货清单
	 */
	private static String SHOW_SALESLIST_V = "v_show_saleslist";
	/**
	 * 显示图片
	 */
	private static String SHOW_IMAGE_V = "v_show_image";

	private static String VIEW_DETAIL = "view_detail";
	private static String DOWNLOAD_INVOICE_FILE = "download_invoice_file";
	private static String DOWN_ATTACH_FILE = "down_attach_file";
	private static String DOWNLOAD_INVOICE_MULFILE = "download_invoice_mulfile";
	/**
	 * 下载电子凭证
	 */
	private static String DOWNLOAD_INVOICE_VOUCHER = "download_invoice_voucher";
	/**
	 * 下载全部文件
	 */
	private static String DOWNLOAD_ALL_FILE = "download_all_file";
	/**
	 * Prefix handed to InvoiceSalesListService so it addresses the single-item form's sales-list
	 * controls, matching keys such as v_show_saleslist.
	 */
	private static String PERFIX_SINGLE = "v_";
	private static String VIEW_SNAPSHOT_FILE = "view_snapshot_file";
	private static String VIEW_SNAPSHOT_FILE_V = "view_snapshot_file_v";
	/**
	 * 列表页签
	 */
	private static final String LIST_TAB = "list_tab";
	/**
	 * 发票明细
	 */
	private static final String INVOICE_DETAIL_ENTRYENTITY = "detail_entryentity";
	/**
	 * 附件清单
	 */
	private static final String ATTACH_ENTRYENTITY = "attach_entryentity";
	/**
	 * 标题
	 */
	private static final String TITLE_LABELAP = "title_labelap";
	/**
	 * 缓存自定义参数
	 */
	private static final String CAHCE_CUSTOM_PARAM = "cahce_custom_param";

	/**
	 * 当前点击的是第几张
	 */
	private static final String CURRENT_SERIAL_NO = "current_serial_no";
	/**
	 * 附件缓存标识，value为按关联流水号分组的附件数组
	 */
	private static final String INVOICE_ATTACH_CACHE_KEY = "invoice_attach";
	/**
	 * 树节点
	 */
	private static final String TREE_NODE_CACHE_KEY = "tree_nodeid";

	/**
	 * 是图片控件
	 */
	private static final String PERFIX_IMAGE = "1_";
	/**
	 * 是列表控件
	 */
	private static final String PERFIX_LIST = "2_";


	/**
	 * Display flags sent to the preview custom control by showImg; setValueToUrlMap returns one of
	 * them for each item it prepares, and the caller passes the last one on.
	 */
	private static final String DISPLAY_FLAG_SHOWIMAGE = "showImage";
	private static final String DISPLAY_FLAG_CUTEIMAGE = "cuteImage";
	private static final String DISPLAY_FLAG_MARKIMAGE = "markImage";
	private static final String DISPLAY_FLAG_SHOWOTHER = "showOther";
	/**
	 * 单张发票和混票相关变量
	 */
	private static final String SINGLE_FLEX_PERFIX = "k_flex_";
	/**
	 * Control-key prefixes: f_flex_n are the field groups inside a mixture card row, while l_key_n
	 * and l_value_n are the caption and value labels of single-form row k_flex_n, numbered from 1
	 * and hidden beyond the last used row up to 19.
	 */
	private static final String MIXTURE_FLEX_PERFIX = "f_flex_";
	private static final String LABEL_KEY_PREFIX = "l_key_";
	private static final String LABEL_VALUE_PREFIX = "l_value_";
	/**
	 * 字段最大序号
	 */
	private static final int FIELD_FLEX_MAX_INDEX = 20;
	/**
	 * 单据起始序号
	 */
	private static final int INDEX_START = 1001;

	/**
	 * 金额
	 */
	private static final String KEY_TOTAL_TAX_AMOUNT = "total_tax_amount";
	/**
	 * These keys name both page-cache entries and controls: updateTotalData writes the running
	 * totals and counts under them, and initView copies the cached values into the model fields
	 * and labels of the same keys.
	 */
	private static final String KEY_INVOICE_TOTAL_AMOUNT = "invoice_total_amount";

	private static final String KEY_INVOICE_COUNT = "invoice_count";
	private static final String KEY_ATTACH_COUNT = "attach_count";
	private static final String KEY_COVER_COUNT = "cover_count";
	//记录第一张的流水号
	private static final String FIRST_SERIAL_NO = "first_serial_no";
	/**
	 * Flags stored as "1" by updateTotalData, judged from the data of all bills loaded so far, and
	 * removed when the condition no longer holds; initView reads them to hide parts of the
	 * summary.
	 */
	private static final String KEY_EXIST_OVERSEA = "exist_oversea";
	private static final String KEY_MULTI_CURRENCY = "multi_currency";
	/**
	 * 电子凭证相关变量
	 */
	private static final String VOUCHER_CERT_INFO_TITLE = "certinfo";
	/**
	 * Row suffixes of the single form's voucher section; setFieldIfNotEmpty addresses them as
	 * k_flex_ plus suffix and l_value_ plus suffix, e.g. k_flex_serialnumber.
	 */
	private static final String VOUCHER_CERT_SUBJECT_INFO_TITLE = "certsubjectinfo";
	private static final String VOUCHER_SERIAL_NUMBER_TITLE = "serialnumber";
	private static final String VOUCHER_START_TIME_TITLE = "starttime";
	private static final String VOUCHER_END_TIME_TITLE = "endtime";
	private static final String VOUCHER_ISSUER_TITLE = "issuer";

	/**
	 * Columns of rim_invoice_voucher read by setVoucherLabel; they are listed in the select of
	 * getInvoiceVoucher.
	 */
	private static final String VOUCHER_CERT_SUBJECT_INFO_FIELD = "cert_subject_info";
	private static final String VOUCHER_SERIAL_NUMBER_FIELD = "serial_number";
	private static final String VOUCHER_START_TIME_FIELD = "start_time";
	private static final String VOUCHER_END_TIME_FIELD = "end_time";
	private static final String VOUCHER_ISSUER_FIELD = "issuer";


	@Override
	public void initialize() {

	}

	/**
	 * Wires the static controls: tab switches, hyperlinks inside the mixture card entry, the
	 * button keys that click dispatches on, and row clicks on the related-attachment grid.
	 * Generated thumbnail controls receive their click listeners in onGetControl instead, since
	 * their keys exist only at run time.
	 */
	@Override
	public void registerListener(EventObject e) {
		Tab tab = this.getView().getControl(TABAP);
		tab.addTabSelectListener(this);
		EntryGrid detailEntry = this.getView().getControl(INVOICE_DETAIL_ENTRYENTITY);
		detailEntry.addHyperClickListener(this);
		this.addClickListeners(new String[] {"show_saleslist", "show_image", CREATE_IMAGE_FILE_V, VIEW_ORIGINAL_FILE_V, VIEW_SNAPSHOT_FILE_V, SHOW_SALESLIST_V, SHOW_IMAGE_V, DOWNLOAD_INVOICE_FILE, DOWNLOAD_ALL_FILE, DOWNLOAD_INVOICE_VOUCHER, DOWN_ATTACH_FILE, VIEW_DETAIL });
		EntryGrid attachEntryGrid = this.getView().getControl(ATTACH_ENTRYENTITY);
		attachEntryGrid.addRowClickListener(this);
	}

	/**
	 * The sales-list panel starts hidden; tabSelected and invoiceRowClick hide it again whenever
	 * the selection moves. initView then fills the summary from what loadCustomControlMetas
	 * cached.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		this.getView().setVisible(Boolean.FALSE, new String[] {"saleslist_flex"});
		initView();
	}

	/**
	 * Builds the generated panels from the show parameter before the form data exists, reaching
	 * the page cache through a PageCache built on the parameter's page id. It ends by adding two
	 * entries, image_flex and list_flex, whose children are the per-bill panels. When the request
	 * carries no identifiers, or its event code has expired, it returns before adding them, so
	 * both containers stay empty.
	 */
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		FormShowParameter showParameter = (FormShowParameter) e.getSource();

		String pageId = showParameter.getPageId();
		PageCache pageCache = new PageCache(pageId);
		Map<String, Object> customParams = showParameter.getCustomParams();
		if (customParams == null) {
			customParams = new HashMap<>(8);
		}
		LOGGER.info("查看发票参数{}", JSONObject.toJSONString(customParams));
		// Concatenation turns a missing value into the text null, which does not hide covers; a
		// value whose text is 0, whether a number or a string, does.
		String showCover = customParams.get("showCover") + "";
		// eventCode
		String eventCode = (String) customParams.get("eventCode");
		// 报账单ID
		String expenseId = (String) customParams.get("expenseId");
		// 报账单号
		String expenseNum = (String) customParams.get("expenseNum");
		// 来源标识
		String resource = (String) customParams.get("resource");
		// 业务系统号
		String bussinSysCode = (String)customParams.get("bussinSysCode");
		//如果存在，直接使用该标识
		if(StringUtils.isNotBlank(bussinSysCode)){
			// A business-system code, when present, replaces the resource that is passed to the
			// bill, voucher and configuration lookups below.
			resource = bussinSysCode;
		}
		String billId = (String) customParams.get("billId");
		// billId and expenseId fill in for each other: a missing billId is written back into the
		// parameters from expenseId, and then a missing expenseId is read from billId.
		if (StringUtils.isEmpty(billId)) {
			customParams.put("billId", expenseId);
		}
		if (StringUtils.isEmpty(expenseId)) {
			expenseId = (String) customParams.get("billId");
		}
		String entityId = (String) customParams.get("entityId");
		// 流水号
		List<Object> serialList = (List<Object>) customParams.get("serialList");
		// serialNos is an alternative name for the serial-number list and is read only when
		// serialList is absent or empty.
		if (CollectionUtils.isEmpty(serialList)) {
			serialList = (List<Object>) customParams.get("serialNos");
		}
		// 多报账单ID
		List<JSONObject> expenseIdList = (List<JSONObject>) customParams.get("expenseIdList");
		//附件
		List<Object> attachList = (List<Object>) customParams.get("attachList");
		// 电子凭证ID
		String vouchId = (String) customParams.get("vouchId");
		//如果eventCode 不为空，从缓存中获取参数 eventCode优先级最高
		if (StringUtils.isNotEmpty(eventCode)) {
			// An event-code body replaces every lookup parameter, showCover too. An unknown or
			// expired code stops here, so no panels are built; initView repeats the lookup and
			// shows the error.
			String body = CacheHelper.get("rim_event_code:" + eventCode);
			if (body == null) {
				return;
			}
			JSONObject bodyJson = JSONObject.parseObject(body);
			expenseId = bodyJson.getString("billId");
			vouchId = bodyJson.getString("vouchId");
			resource = FpzsCommonService.getResource(bodyJson);
			entityId = bodyJson.getString("billType");
			serialList = bodyJson.getJSONArray("serialList");
			//附件数据
			attachList = bodyJson.getJSONArray("attachList");
			// 多报账单ID
			expenseIdList = (List<JSONObject>) bodyJson.get("expenseIdList");
			expenseNum = bodyJson.getString("expenseNum");
			showCover = bodyJson.getString("showCover") + "";
		}
		// Recorded before any panel is built, because createRootMeuns reads this flag from the
		// cache for each bill it lays out.
		if (StringUtils.equals(showCover, "0")) {
			pageCache.put(KEY_SHOW_COVER, "0");
			LOGGER.info("指定不展示封面");
		}

		// With none of the five identifiers there is nothing to query; initView shows the error
		// notification for this same case.
		if (StringUtils.isBlank(vouchId) && StringUtils.isBlank(expenseId) && CollectionUtils.isEmpty(serialList)
				&& CollectionUtils.isEmpty(expenseIdList) && CollectionUtils.isEmpty(attachList)) {
			return;
		}
		// When rim_fpzs_resource has a configuration for the resource, both are passed as one
		// comma-joined string, e.g. resource A with configuration B becomes "A,B", and the entity
		// filter is cleared.
		if(StringUtils.isNotEmpty(resource)){
			//查询对应的业务系统
			String config = RimConfigUtils.getConfig("rim_fpzs_resource", resource);
			//有配置结果，则同时拼接
			if(StringUtils.isNotEmpty(config)){
				resource = resource + "," + config;
				entityId = "";
			}
		}
		// Scratch roots: only their items are copied into the page's image_flex and list_flex
		// containers at the end, so their own keys never reach the form.
		FlexPanelAp rootImgPanelAp = new FlexPanelAp();
		rootImgPanelAp.setKey("typeflexpanel_img_root");
		FlexPanelAp rootListPanelAp = new FlexPanelAp();
		rootListPanelAp.setKey("typeflexpanel_list_root");

		// Bill index embedded in generated keys. Starting at 1001 keeps it four digits, which
		// invoiceRowClick and tabSelected rely on when they cut keys at fixed offsets; the voucher
		// and single-bill paths use 1001 alone.
		int index = INDEX_START;
		JSONObject expenseMessage = null;
		// 查看参数
		JSONObject viewCustomParam = FpzsMainService.getViewCustomParam(customParams);
		//查询单据的摘要数据
		ExpenseRelationServiceAdapter expenseRelationService = new ExpenseRelationServiceAdapter();
		// A voucher id takes precedence over bill ids. noVerify suppresses the verification-result
		// sections in showSingleInfo and showInfo; the else branch removes the flag from this
		// page's cache.
		if (StringUtils.isNotBlank(vouchId)) {
			//根据凭证ID查询凭证发票
			pageCache.put("noVerify", "1");
			List<Object> serialNos = new ArrayList<>(VoucherService.getSerialNosByVouchId(vouchId, resource));
			expenseMessage = expenseRelationService.queryExpenseMessage(null, resource, null, serialNos,
					viewCustomParam, pageId, null);
			createRootMeuns(rootImgPanelAp, rootListPanelAp, pageId, index, expenseMessage, vouchId);
		} else {
			pageCache.remove("noVerify");
			if (CollectionUtils.isEmpty(expenseIdList)) {
				// The bill number titles the bill's panels and later names the download zip, so it
				// is looked up by id when the caller supplied none.
				if (StringUtils.isEmpty(expenseNum) && StringUtils.isNotEmpty(expenseId)) {
					expenseNum = expenseRelationService.queryExpenseNumByExpenseId(expenseId);
				}

				expenseMessage = expenseRelationService.queryExpenseMessage(expenseId, resource, entityId, serialList,
						viewCustomParam, pageId, attachList);
				createRootMeuns(rootImgPanelAp, rootListPanelAp, pageId, index, expenseMessage, expenseNum);
			} else {
				// One panel pair is built per bill. Totals accumulate in updateTotalData, and each
				// bill's expenseMessage lists, indexList and invoiceSize are merged into the cache.
				for (JSONObject expense : expenseIdList) {
					String expenseId2 = expense.getString("expenseId");
					String expenseNum2 = expense.getString("expenseNum");
					if (StringUtils.isEmpty(expenseNum2) && StringUtils.isNotEmpty(expenseId2)) {
						expenseNum2 = expenseRelationService.queryExpenseNumByExpenseId(expenseId2);
					}
					expenseMessage = expenseRelationService.queryExpenseMessage(expenseId2, resource, entityId,
							serialList, viewCustomParam, pageId, attachList);
					createRootMeuns(rootImgPanelAp, rootListPanelAp, pageId, index, expenseMessage, expenseNum2);
					// Each bill gets its own index, so keys such as typeflexpanel_img1001 and
					// typeflexpanel_img1002 stay distinct and the key-cutting offsets still hold.
					index++;
				}
			}
		}

		// Each entry targets an existing container by id and carries the items of one scratch
		// root, so the per-bill panels appear inside image_flex and list_flex.
		Map<String, Object> mapHead = new HashMap<>();
		mapHead.put("id", "image_flex");
		mapHead.put("items", rootImgPanelAp.createControl().get("items"));
		e.getItems().add(mapHead);

		Map<String, Object> mapListHead = new HashMap<>();
		mapListHead.put("id", "list_flex");
		mapListHead.put("items", rootListPanelAp.createControl().get("items"));
		e.getItems().add(mapListHead);
	}

	/**
	 * Adds one bill's image and list panels and records its data in the page cache. A failed query
	 * result adds nothing at all. Otherwise the bill's figures are merged into the totals and,
	 * when at least one group has items, the panels are built in a fixed group order: covers
	 * unless hidden, domestic invoices, overseas invoices, attachments. That order fixes both the
	 * on-screen order and the previous/next order stored in indexList.
	 */
	private void createRootMeuns(FlexPanelAp rootImgPanelAp, FlexPanelAp rootListPanelAp, String pageId, int index,
			JSONObject expenseMessage, String expenseNum) {
		if (!ResultContant.isSuccess(expenseMessage)) {
			return;
		}
		PageCache pageCache = new PageCache(pageId);
		boolean isShowCover = true;
		String showCover = pageCache.get(KEY_SHOW_COVER);
		if (StringUtils.equals("0", showCover)) {
			isShowCover = false;
		}
		// Serialized before the paper invoices are merged below, so downloadAllFile later sees
		// every invoice separately. Each bill's lists are added to those of the bills before it.
		String cachedMessage = pageCache.get("expenseMessage");
		JSONObject allMessage = expenseMessage;
		if (StringUtils.isNotEmpty(cachedMessage)) {
			allMessage = JSONObject.parseObject(cachedMessage);
			addLists(allMessage.getJSONObject("data"), expenseMessage.getJSONObject("data"));
		}
		pageCache.put("expenseMessage", allMessage.toJSONString());
		JSONObject expenseData = expenseMessage.getJSONObject("data");
		JSONArray coverArray = expenseData.getJSONArray("cover");
		JSONArray attachmentArray = expenseData.getJSONArray("attachment");
		JSONArray electronicInvoiceArray = expenseData.getJSONArray("electronicInvoice");
		JSONArray paperInvoiceArray = expenseData.getJSONArray("paperInvoice");
		JSONArray overSeaInvoiceArray = expenseData.getJSONArray("overSeaInvoice");

		// Called before the emptiness check below, so a bill whose groups are all empty still adds
		// its amounts and counts to the cached totals.
		updateTotalData(expenseMessage, allMessage.getJSONObject("data"), pageId);
		if (!CollectionUtils.isEmpty(overSeaInvoiceArray)
				|| (!CollectionUtils.isEmpty(coverArray) && isShowCover)
				|| !CollectionUtils.isEmpty(electronicInvoiceArray) || !CollectionUtils.isEmpty(paperInvoiceArray)
				|| !CollectionUtils.isEmpty(attachmentArray)) {
			// The cached number later names the zip in downloadAllFile, and with several bills the
			// last one written wins. When it is empty the caption becomes a localized word, while
			// the cache gets the current time in milliseconds followed by UUID.getRandom(3).
			pageCache.put("expenseNum", expenseNum);
			if (StringUtils.isEmpty(expenseNum)) {
				expenseNum = ResManager.loadKDString("单据", "FpzsViewInvoicesPlugin_1", "imc-rim-formplugin", new Object[0]);
				pageCache.put("expenseNum", System.currentTimeMillis() + UUID.getRandom(3));
			}
			// Panel keys carry the bill index, e.g. typeflexpanel_img1001 and
			// typeflexpanel_list1001; both panels share one style, and the list panel starts
			// collapsed while the image panel starts open.
			FlexPanelAp imgPanelAp = new FlexPanelAp();
			imgPanelAp.setKey("typeflexpanel_img" + index);
			imgPanelAp.setCollapsible(true);
			imgPanelAp.setName(new LocaleString(expenseNum));
			imgPanelAp.setDirection("column");
			imgPanelAp.setAlignItems("stretch");
			imgPanelAp.setGrow(0);
			Style style1 = new Style();
			Border border1 = new Border();
			border1.setTop("1px solid #e2e7ef");
			style1.setBorder(border1);
			Padding padding1 = new Padding();
			padding1.setRight("0px");
			style1.setPadding(padding1);
			Margin margin1 = new Margin();
			margin1.setLeft("-20px");
			style1.setMargin(margin1);
			imgPanelAp.setStyle(style1);
			imgPanelAp.setOverflow("scroll");
			imgPanelAp.setCollapsible(true);
			imgPanelAp.setDefaultcollapse(false);
			FlexPanelAp listPanelAp = new FlexPanelAp();
			listPanelAp.setKey("typeflexpanel_list" + index);
			listPanelAp.setCollapsible(true);
			listPanelAp.setName(new LocaleString(expenseNum));
			listPanelAp.setDirection("column");
			listPanelAp.setAlignItems("stretch");
			listPanelAp.setGrow(0);
			listPanelAp.setStyle(style1);
			listPanelAp.setOverflow("scroll");
			listPanelAp.setDefaultcollapse(true);
			// 开始创建发票
			Map<String, List<Map<String, String>>> imageGroupMap = new LinkedHashMap<>(8);
			Map<String, List<Map<String, String>>> listGroupMap = new LinkedHashMap<>(8);
			// The item shown on opening is decided once per page: a value cached by an earlier
			// bill is kept, and within this bill the first non-empty group in layout order sets
			// it.
			String imgSerialNo = pageCache.get(FIRST_SERIAL_NO);
			if (!CollectionUtils.isEmpty(coverArray) && isShowCover) {
				String coverName = String.format(ResManager.loadKDString("封面(%s张)", "FpzsViewInvoicesPlugin_2", "imc-rim-formplugin", new Object[0]), coverArray.size());
				// 封面
				createMenus(imageGroupMap, coverArray, coverName, false, PERFIX_IMAGE, index);
				createMenus(listGroupMap, coverArray, coverName, false, PERFIX_LIST, index);
				insertDataToCache(coverArray, pageId);
				if(StringUtils.isEmpty(imgSerialNo)){
					imgSerialNo = coverArray.getJSONObject(0).getString("viewIndex");
				}
			}


			if (!CollectionUtils.isEmpty(electronicInvoiceArray) || !CollectionUtils.isEmpty(paperInvoiceArray)) {
				// The count is taken before the paper invoices are merged into the electronic
				// array, so it reports individual invoices, not thumbnails.
				String invoiceName = String.format(ResManager.loadKDString("国内发票(%s张)", "FpzsViewInvoicesPlugin_3", "imc-rim-formplugin", new Object[0]), electronicInvoiceArray.size() + paperInvoiceArray.size());
				// 发票

				insertDataToCache(electronicInvoiceArray, pageId);
				// Raw, ungrouped items are cached, so every invoice can still be found by its own
				// viewIndex after grouping has joined several into one thumbnail.
				insertDataToCache(paperInvoiceArray, pageId);

				// Paper invoices sharing one snapshot image collapse into a single entry with a
				// comma-joined viewIndex; those entries are appended to the electronic array, so
				// both kinds appear in one domestic group.
				JSONArray paperInvoiceArrayGroup = paperInvoiceGroupByLocalUrl(paperInvoiceArray);
				electronicInvoiceArray.addAll(paperInvoiceArrayGroup);

				createMenus(imageGroupMap, electronicInvoiceArray, invoiceName, true, PERFIX_IMAGE, index);
				createMenus(listGroupMap, electronicInvoiceArray, invoiceName, true, PERFIX_LIST, index);
				if(StringUtils.isEmpty(imgSerialNo)){
					imgSerialNo = electronicInvoiceArray.getJSONObject(0).getString("viewIndex");
				}
			}
			if (!CollectionUtils.isEmpty(overSeaInvoiceArray)) {
				// Overseas thumbnails are grouped by image the same way, while the caption counts
				// the ungrouped array.
				JSONArray overSeaInvoiceArrayGroup = paperInvoiceGroupByLocalUrl(overSeaInvoiceArray);
				String overSeaName = String.format(ResManager.loadKDString("海外发票(%s张)", "FpzsViewInvoicesPlugin_4", "imc-rim-formplugin", new Object[0]), overSeaInvoiceArray.size());
				// 海外
				createMenus(imageGroupMap, overSeaInvoiceArrayGroup, overSeaName, true, PERFIX_IMAGE, index);
				createMenus(listGroupMap, overSeaInvoiceArrayGroup, overSeaName, true, PERFIX_LIST, index);
				insertDataToCache(overSeaInvoiceArray, pageId);
				if(StringUtils.isEmpty(imgSerialNo)){
					imgSerialNo = overSeaInvoiceArrayGroup.getJSONObject(0).getString("viewIndex");
				}
			}
			if (!CollectionUtils.isEmpty(attachmentArray)) {
				String attachName = String.format(ResManager.loadKDString("附件(%s张)", "FpzsViewInvoicesPlugin_5", "imc-rim-formplugin", new Object[0]), attachmentArray.size());
				// 附件
				createMenus(imageGroupMap, attachmentArray, attachName, false, PERFIX_IMAGE, index);
				createMenus(listGroupMap, attachmentArray, attachName, false, PERFIX_LIST, index);
				// Attachments are grouped by relationId for the related-attachment views before
				// being cached individually by viewIndex.
				attachGroupFpSerialNo(attachmentArray, pageId);
				// 放缓存
				insertDataToCache(attachmentArray, pageId);
				if(StringUtils.isEmpty(imgSerialNo)){
					imgSerialNo = attachmentArray.getJSONObject(0).getString("viewIndex");
				}
			}


			if(StringUtils.isNotEmpty(imgSerialNo)){
				pageCache.put(FIRST_SERIAL_NO,imgSerialNo);
			}

			// Image groups are numbered from 1 within the bill, giving container keys like
			// groupflexpanel10011 for bill 1001, group 1; every thumbnail's prefixed viewIndex is
			// collected in display order for navigation.
			Iterator<Map.Entry<String, List<Map<String, String>>>> iterator = imageGroupMap.entrySet().iterator();
			int num = 0;
			JSONArray imageIndexList = new JSONArray(16);
			while (iterator.hasNext()) {
				num++;
				Map.Entry<String, List<Map<String, String>>> entry = iterator.next();
				List<Map<String, String>> invoiceList = entry.getValue();
				FlexPanelAp taxArchivesGroup = createGroupPanel(num, index, entry.getKey(), invoiceList);
				imgPanelAp.getItems().add(taxArchivesGroup);
				for (Map<String, String> invoiceMap : invoiceList) {
					imageIndexList.add(invoiceMap.get("viewIndex"));
				}
			}
			rootImgPanelAp.getItems().add(imgPanelAp);

			// List groups are numbered from 10001, giving keys like groupflexpanel100110001, which
			// keeps them apart from the image groups' keys of the same bill.
			int num2 = 10000;
			Iterator<Map.Entry<String, List<Map<String, String>>>> iterator2 = listGroupMap.entrySet().iterator();
			JSONArray listIndexList = new JSONArray();
			while (iterator2.hasNext()) {
				num2++;
				Map.Entry<String, List<Map<String, String>>> entry2 = iterator2.next();
				List<Map<String, String>> invoiceList = entry2.getValue();
				FlexPanelAp taxArchivesGroup2 = createListGroupPanel(num2, index, entry2.getKey(), invoiceList, pageId);
				listPanelAp.getItems().add(taxArchivesGroup2);
				for (Map<String, String> invoiceMap : invoiceList) {
					listIndexList.add(invoiceMap.get("viewIndex"));
				}
			}

			// Holds the prefixed viewIndex lists of both tabs of all bills, e.g. "1_1001abc" and
			// "2_1001abc". customEvent steps through them.
			String cachedIndex = pageCache.get("indexList");
			JSONObject indexList = StringUtils.isEmpty(cachedIndex) ? new JSONObject() : JSONObject.parseObject(cachedIndex);
			JSONObject billIndexList = new JSONObject();
			// Keys are image_tabInvoice and list_tabInvoice; customEvent reads the one that
			// matches the current tab and steps through it.
			billIndexList.put(IMAGE_TAB+"Invoice", imageIndexList);
			billIndexList.put(LIST_TAB+"Invoice", listIndexList);
			addLists(indexList, billIndexList);

			pageCache.put("indexList", indexList.toJSONString());
			// invoiceSize is the number of image thumbnails across all bills loaded so far;
			// showImg shows the previous/next buttons only when it exceeds 1.
			pageCache.put("invoiceSize", String.valueOf(indexList.getJSONArray(IMAGE_TAB+"Invoice").size()));
			rootListPanelAp.getItems().add(listPanelAp);
		}
	}

	/**
	 * Appends each list of lists to the list of the same key in target, or puts it when target has none.
	 */
	private static void addLists(JSONObject target, JSONObject lists) {
		// Arrays already in target are extended in place; a key missing from target is given the
		// array object from lists itself, not a copy.
		for (String key : lists.keySet()) {
			JSONArray list = target.getJSONArray(key);
			if (list == null) {
				target.put(key, lists.get(key));
			} else {
				list.addAll(lists.getJSONArray(key));
			}
		}
	}

	/**
	 * 信息放缓存
	 * @param array
	 * @param pageId
	 */
	private void insertDataToCache(JSONArray array, String pageId) {
		// An empty or null array leaves the cache untouched. Otherwise the whole map is read,
		// extended and written back; an item whose viewIndex is already present replaces the
		// earlier entry.
		if (CollectionUtils.isEmpty(array)) {
			return;
		}
		PageCache pageCache = new PageCache(pageId);
		String cache = pageCache.get(INVOICES_CACHE_KEY + pageId);
		JSONObject invoiceMap = null;
		if (StringUtils.isNotEmpty(cache)) {
			invoiceMap = JSONObject.parseObject(cache);
		} else {
			invoiceMap = new JSONObject();
		}
		for (int i = 0; i < array.size(); i++) {
			JSONObject electronic = array.getJSONObject(i);
			invoiceMap.put(electronic.getString("viewIndex"), electronic);
		}

		pageCache.put(INVOICES_CACHE_KEY + pageId, SerializationUtils.toJsonString(invoiceMap));
	}


	/**
	 * 更新总金额
	 * @param expenseMessage
	 * @param allData the data of every bill loaded so far, this one included
	 * @param pageId
	 */
	private void updateTotalData(JSONObject expenseMessage, JSONObject allData, String pageId) {
		// Each call adds this bill's figures to the sums cached by earlier bills, so after n bills
		// the cache holds the totals of all n; e.g. a cached tax amount of 100 plus this bill's 50
		// leaves 150 in the cache.
		PageCache pageCache = new PageCache(pageId);
		BigDecimal totalTaxAmount = BigDecimal.ZERO;
		BigDecimal totalAmount = BigDecimal.ZERO;
		int invoiceCount = 0;
		int attachmentCount = 0;
		int coverCount = 0;

		String totalTaxAmountCache = pageCache.get(KEY_TOTAL_TAX_AMOUNT);
		String totalAmountCache = pageCache.get(KEY_INVOICE_TOTAL_AMOUNT);
		String invoiceCountCache = pageCache.get(KEY_INVOICE_COUNT);
		String attachmentCountCache = pageCache.get(KEY_ATTACH_COUNT);
		String coverCountCache = pageCache.get(KEY_COVER_COUNT);
		if (StringUtils.isNotEmpty(totalTaxAmountCache)) {
			totalTaxAmount = totalTaxAmount.add(BigDecimalUtil.transDecimal(totalTaxAmountCache));
		}
		if (StringUtils.isNotEmpty(totalAmountCache)) {
			totalAmount = totalAmount.add(BigDecimalUtil.transDecimal(totalAmountCache));
		}
		if (StringUtils.isNotEmpty(invoiceCountCache)) {
			invoiceCount = invoiceCount + Integer.parseInt(invoiceCountCache);
		}
		if (StringUtils.isNotEmpty(attachmentCountCache)) {
			attachmentCount = attachmentCount + Integer.parseInt(attachmentCountCache);
		}
		if (StringUtils.isNotEmpty(coverCountCache)) {
			coverCount = coverCount + Integer.parseInt(coverCountCache);
		}

		totalTaxAmount = totalTaxAmount.add(expenseMessage.getBigDecimal("totalTaxAmount"));
		totalAmount = totalAmount.add(expenseMessage.getBigDecimal("totalAmount"));
		invoiceCount = invoiceCount + expenseMessage.getInteger("invoiceCount");
		attachmentCount = attachmentCount + expenseMessage.getInteger("attachmentCount");
		coverCount = coverCount + expenseMessage.getInteger("coverCount");

		pageCache.put(KEY_TOTAL_TAX_AMOUNT, BigDecimalUtil.format(totalTaxAmount));
		pageCache.put(KEY_INVOICE_TOTAL_AMOUNT, BigDecimalUtil.format(totalAmount));
		pageCache.put(KEY_INVOICE_COUNT, String.valueOf(invoiceCount));
		pageCache.put(KEY_ATTACH_COUNT, String.valueOf(attachmentCount));
		pageCache.put(KEY_COVER_COUNT, String.valueOf(coverCount));

		// Set or cleared from the invoices of every bill loaded so far.
		JSONArray overSeaInvoice = allData.getJSONArray("overSeaInvoice");
		if (overSeaInvoice != null && overSeaInvoice.size() > 0) {
			pageCache.put(KEY_EXIST_OVERSEA, "1");
		} else {
			pageCache.remove(KEY_EXIST_OVERSEA);
		}

		// Types that carry their own currency contribute their currencyId; all others count as
		// FpzsMainService_100_id. The invoices of every bill loaded so far are considered.
		JSONArray allInvoice = allData.getJSONArray("allInvoice");
		Set<Long> currencyIds = new HashSet<>();
		if (allInvoice != null) {
			for (Object invoiceObj : allInvoice) {
				JSONObject invoice = (JSONObject) invoiceObj;
				String invoiceType = invoice.getString("invoiceType");
				// Example: one invoice of a currency-bearing type with currencyId 7 and one plain
				// invoice give the set {7, FpzsMainService_100_id}, two ids unless 7 is that id,
				// so the multi-currency flag is set.
				if (InputInvoiceTypeEnum.containCurrencyId(BigDecimalUtil.transDecimal(invoiceType).longValue()) ||
						InputInvoiceTypeEnum.containCurrencyIdByAwsType(invoiceType)) {
					currencyIds.add(invoice.getLong("currencyId"));
				} else {
					currencyIds.add(CurrencyUtils.FpzsMainService_100_id);
				}
			}
		}
		LOGGER.info("查看多张发票的币别id:{}", currencyIds);
		if (currencyIds.size() > 1) {
			pageCache.put(KEY_MULTI_CURRENCY, "1");
		} else {
			pageCache.remove(KEY_MULTI_CURRENCY);
		}
		// With exactly one currency the totals are re-formatted to that currency's amount
		// precision, overwriting the generic format stored above; with several, the generic format
		// stays.
		if (currencyIds.size() == 1) {
			Long currencyId = currencyIds.iterator().next();
			int precision = CurrencyUtils.getAmtPrecision(currencyId);
			String format = CurrencyUtils.getFormatByPrecision(precision);
			pageCache.put(KEY_TOTAL_TAX_AMOUNT, DynamicObjectUtil.fieldToString(totalTaxAmount, format));
			pageCache.put(KEY_INVOICE_TOTAL_AMOUNT, DynamicObjectUtil.fieldToString(totalAmount, format));
		}
	}



	/**
	 * Fills the summary area from the page cache. The request is re-read here to validate it: an
	 * expired event code or a request without identifiers ends with an error notification. Counts,
	 * amounts and flags come from updateTotalData, and the first item recorded by createRootMeuns
	 * is highlighted under bill index 1001 and shown.
	 */
	private void initView() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();


		// eventcode
		String eventCode = (String) customParams.get("eventCode");
		// 报账单ID
		String expenseId = (String) customParams.get("expenseId");
		// 电子凭证ID
		String vouchId = (String) customParams.get("vouchId");
		// 报账单号
		String expenseNum = (String) customParams.get("expenseNum");

		String resource = (String) customParams.get("resource");

		//是否展示封面
		String showCover = (String) customParams.get("showCover");
		// Same fallback as the metadata step: billId stands in for a missing expenseId.
		if(StringUtils.isEmpty(expenseId)){
			expenseId = (String) customParams.get("billId");
		}
		String entityId = (String)customParams.get("entityId");
		// 流水号
		List<Object> serialList = (List<Object>) customParams.get("serialList");
		if (CollectionUtils.isEmpty(serialList)) {
			serialList = (List<Object>) customParams.get("serialNos");
		}

		// 多报账单ID
		List<JSONObject> expenseIdList = (List<JSONObject>) customParams.get("expenseIdList");
		//附件
		List<Object> attachList = (List<Object>) customParams.get("attachList");

		// An expired code is reported here with a notification; the metadata step returned
		// silently for the same case.
		if (StringUtils.isNotEmpty(eventCode)) {

			String body = CacheHelper.get("rim_event_code:" + eventCode);
			if (body == null) {
				this.getView().showErrorNotification(ResManager.loadKDString("eventCode已失效", "FpzsViewInvoicesPlugin_0", "imc-rim-formplugin", new Object[0]));
				return;
			}
			JSONObject bodyJson = JSONObject.parseObject(body);
			expenseId = bodyJson.getString("billId");
			vouchId = bodyJson.getString("vouchId");
			resource = bodyJson.getString("resource");
			entityId = bodyJson.getString("billType");
			serialList = bodyJson.getJSONArray("serialList");
			//附件数据
			attachList = bodyJson.getJSONArray("attachList");
			// 多报账单ID
			expenseIdList = (List<JSONObject>) bodyJson.get("expenseIdList");
			expenseNum = bodyJson.getString("expenseNum");
			showCover = bodyJson.getString("showCover");

		}

		// Hiding the single-item area leaves only the notification on an otherwise empty form.
		if (StringUtils.isBlank(vouchId) && StringUtils.isBlank(expenseId) && CollectionUtils.isEmpty(serialList)
				&& CollectionUtils.isEmpty(expenseIdList) && CollectionUtils.isEmpty(attachList)) {
			this.getView().showErrorNotification(ResManager.loadKDString("请传入“报账单ID”或“发票流水号”。", "FpzsViewInvoicesPlugin_6", "imc-rim-formplugin", new Object[0]));
			this.getView().setVisible(Boolean.FALSE, new String[] {"flex_single"});
			return;
		}

		BigDecimal totalTaxAmount = BigDecimal.ZERO;
		BigDecimal totalAmount = BigDecimal.ZERO;
		int invoiceCount = 0;
		int attachmentCount = 0;
		int coverCount = 0;

		final String totalTaxAmountCache = this.getPageCache().get(KEY_TOTAL_TAX_AMOUNT);
		final String totalAmountCache = this.getPageCache().get(KEY_INVOICE_TOTAL_AMOUNT);
		final String invoiceCountCache = this.getPageCache().get(KEY_INVOICE_COUNT);
		final String attachmentCountCache = this.getPageCache().get(KEY_ATTACH_COUNT);
		final String coverCountCache = this.getPageCache().get(KEY_COVER_COUNT);
		final String existOverseaCache = this.getPageCache().get(KEY_EXIST_OVERSEA);
		final String multiCurrencyCache = this.getPageCache().get(KEY_MULTI_CURRENCY);
		if (StringUtils.isNotEmpty(totalTaxAmountCache)) {
			totalTaxAmount = BigDecimalUtil.transDecimal(totalTaxAmountCache);
		}
		if (StringUtils.isNotEmpty(totalAmountCache)) {
			totalAmount = BigDecimalUtil.transDecimal(totalAmountCache);
		}
		if (StringUtils.isNotEmpty(invoiceCountCache)) {
			invoiceCount = Integer.parseInt(invoiceCountCache);
		}
		if (StringUtils.isNotEmpty(attachmentCountCache)) {
			attachmentCount = Integer.parseInt(attachmentCountCache);
		}
		if (StringUtils.isNotEmpty(coverCountCache)) {
			coverCount = Integer.parseInt(coverCountCache);
		}

		// With no invoices and no attachments the view continues only when covers exist and were
		// not hidden with showCover 0; the empty first branch lets that case fall through.
		if (invoiceCount == 0 && attachmentCount == 0) {
			if (coverCount != 0 && !StringUtils.equals("0", showCover)) {
			}else{
				this.getView().setVisible(Boolean.FALSE, new String[] {"flex_single"});
				this.getView().showErrorNotification(ResManager.loadKDString("请导入“发票”或“附件”。", "FpzsViewInvoicesPlugin_7", "imc-rim-formplugin", new Object[0]));
				return;
			}
		}

		// labelap13 and labelap132 are hidden when overseas invoices exist, and flexpanelap4 and
		// flexpanelap5 when more than one currency is present.
		if ("1".equals(existOverseaCache)) {
			this.getView().setVisible(Boolean.FALSE, new String[] {"labelap13", "labelap132"});
		}
		if ("1".equals(multiCurrencyCache)) {
			this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap4", "flexpanelap5"});
		}
		// 修改小数
		int taxScale = totalTaxAmount.scale();
		int amountScale = totalAmount.scale();
		// Field precision follows the scale of the cached decimals, e.g. a cached 12.50 has scale
		// 2 and is displayed with two decimals, matching the currency formatting done in
		// updateTotalData.
		CurrencyUtils.modifyScaleDynamically(this, KEY_TOTAL_TAX_AMOUNT, taxScale);
		CurrencyUtils.modifyScaleDynamically(this, KEY_INVOICE_TOTAL_AMOUNT, amountScale);
		this.getModel().setValue(KEY_TOTAL_TAX_AMOUNT, totalTaxAmount);
		this.getModel().setValue(KEY_INVOICE_TOTAL_AMOUNT, totalAmount);
		Label invoiceCountLabel = (Label) this.getControl(KEY_INVOICE_COUNT);
		invoiceCountLabel.setText(String.valueOf(invoiceCount));
		Label attachCountLabel = (Label) this.getControl(KEY_ATTACH_COUNT);
		attachCountLabel.setText(String.valueOf(attachmentCount));
		// FIRST_SERIAL_NO holds a raw viewIndex; setImageStyle adds the 1_ prefix and 1001 to
		// rebuild the thumbnail key typeflexpanel1_1_1001 followed by that viewIndex.
		String imgSerialNo = this.getPageCache().get(FIRST_SERIAL_NO);
		setImageStyle(imgSerialNo, PERFIX_IMAGE, String.valueOf(INDEX_START));
		showInvoiceInfo(imgSerialNo, PERFIX_IMAGE);
	}

	/**
	 * Restores the selection each tab keeps in the cache, selectpanel1_ for images and
	 * selectpanel2_ for the list, and records the tab for customEvent. The stored key reads
	 * typeflexpanel1_ + prefix + four-digit bill index + viewIndex, e.g. typeflexpanel1_2_1001abc
	 * gives prefix 2_, index 1001 and viewIndex abc. A tab without a selection yet only records
	 * itself.
	 */
	public void tabSelected(TabSelectEvent tabSelectEvent) {

		String tabKey = tabSelectEvent.getTabKey();
		String serialNo = "";
		String index = "";
		String perfix = PERFIX_IMAGE;
		if (IMAGE_TAB.equals(tabKey)) {
			serialNo = this.getView().getPageCache().get("selectpanel1_");
		}
		if (LIST_TAB.equals(tabKey)) {
			serialNo = this.getView().getPageCache().get("selectpanel2_");
		}
		this.getPageCache().put("currentTab", tabKey);
		if (StringUtils.isBlank(serialNo)) {
			return;
		}
		perfix = serialNo.substring(15, 17);
		index = serialNo.substring(17, 21);
		serialNo = serialNo.substring(21);
		setImageStyle(serialNo, perfix, index);
		this.getView().setVisible(Boolean.FALSE, new String[] {"saleslist_flex"});
		this.getView().setVisible(Boolean.TRUE, new String[] {"invoice_flex_show"});
		showInvoiceInfo(serialNo, perfix);
	}

	/**
	 * Expands the group containers groupflexpanel followed by each number from init to num; an
	 * empty num does nothing, absent controls are skipped, and non-numeric text makes
	 * Integer.parseInt throw.
	 */
	private void changeFlexPanel(int init, String num) {
		if (StringUtils.isEmpty(num)) {
			return;
		}
		int limit = Integer.parseInt(num);
		for (int i = init; i <= limit; i++) {
			Container imageFlex = this.getView().<Container>getControl("groupflexpanel" + i);
			if (imageFlex != null) {
				imageFlex.setCollapse(Boolean.FALSE.booleanValue());
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {

	}

	/**
	 * Shared handler for the static buttons and the generated thumbnails. invoiceRowClick runs
	 * first and reacts only to images and containers, so a thumbnail click moves the selection
	 * before the key is compared. The buttons then act on v_serial_no, the viewIndex last shown by
	 * showSingleInfo, or on that item's serialNo for invoice and voucher downloads.
	 */
	@Override
	public void click(EventObject evt) {

		String key = ((Control) evt.getSource()).getKey();
		invoiceRowClick((Control) evt.getSource());
		String serialNo = (String) getModel().getValue("v_serial_no");
		// invoiceSerialNo stays null when the cached item is missing, and the invoice and voucher
		// downloads then return without doing anything.
		String invoiceSerialNo = Optional.ofNullable(getExpenseCacheData(serialNo)).map(j -> j.getString("serialNo")).orElse(null);
		if (VIEW_ORIGINAL_FILE_V.equals(key) || VIEW_SNAPSHOT_FILE_V.equals(key)) {
			showSingleImg(key, serialNo);
		}else if (CREATE_IMAGE_FILE_V.equals(key)) {
			createImgFile(0, null, serialNo);
		}else if(StringUtils.equals(SHOW_SALESLIST_V, key)){
			InvoiceSalesListService.clickChange("show_saleslist", this.getView(), PERFIX_SINGLE);
		}else if(StringUtils.equals(SHOW_IMAGE_V, key)){
			InvoiceSalesListService.clickChange("show_image", this.getView(), PERFIX_SINGLE);
		} else if (StringUtils.equals(DOWNLOAD_INVOICE_FILE, key)) {
			downloadInvoiceFile(invoiceSerialNo);
		}else if(StringUtils.equals(DOWN_ATTACH_FILE, key)){
			downloadAttachFile(serialNo);
		}else if (StringUtils.equals(DOWNLOAD_ALL_FILE, key)) {
			downloadAllFile();
		}else if (StringUtils.equals(DOWNLOAD_INVOICE_VOUCHER,key)) {
			downEleVoucherXML(invoiceSerialNo);
		} else if (StringUtils.equals(VIEW_DETAIL, key)) {
			// Opens rim_black_list_view modally for the seller tax number that showSingleInfo or
			// showInfo cached last.
			String currentTaxNo = getPageCache().get("currentTaxNo");
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("rim_black_list_view");
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCustomParam("taxNo", currentTaxNo);
			this.getView().showForm(parameter);
		}
	}

	/**
	 * 下载附件
	 * @param serialNo
	 */
	private void downloadAttachFile(String serialNo) {
		// The item is read by viewIndex; an unknown viewIndex gives null and a tip. Its original
		// file name is passed as the download name together with its local URL.
		JSONObject invoice = getExpenseCacheData(serialNo);
		if(invoice == null){
			this.getView().showTipNotification(ResManager.loadKDString("附件参数为空", "FpzsViewAttachPlugin_1", "imc-rim-formplugin", new Object[0]));
			return;
		}
		String originalFileName = invoice.getString("originalFileName");
		String localUrl = invoice.getString("localUrl");
		Map<String, String> map = new HashMap<>(2);
		map.put(AttachFileDownloadService.ATTACH_URL, localUrl);
		map.put(AttachFileDownloadService.ATTACH_NAME, originalFileName);
		AttachFileDownloadService downloadService = new AttachFileDownloadService();
		downloadService.downloadAttachFile(map, this);
	}

	/**
	 * 下载电子凭证xml
	 * @param serialNo
	 */
	private void downEleVoucherXML(String serialNo) {
		// Needs the invoice's serialNo, not the viewIndex. The XBRL URL of the matching
		// rim_invoice_voucher row is wrapped by FileUtils.getOneDownloadUrl with this view's
		// entity and the view permission; an empty URL does nothing.
		if (StringUtils.isEmpty(serialNo)) {
			return;
		}
		DynamicObject voucherObject = QueryServiceHelper.queryOne("rim_invoice_voucher", "xbrl_name, xbrl_url", new QFilter[]{new QFilter("serial_no", "=", serialNo)});
		if(voucherObject == null) {
			this.getView().showTipNotification(ResManager.loadKDString("发票缺少凭证XML文件。", "FpzsViewInvoicesPlugin_31", "imc-rim-formplugin", new Object[0]));
			return;
		}
		String downloadUrl = voucherObject.getString("xbrl_url");
		if (StringUtils.isNotEmpty(downloadUrl)) {
			String newUrl = FileUtils.getOneDownloadUrl(downloadUrl, this.getView().getEntityId(), 0L, RimPermItemEnum.ITEM_VIEW.getPermId());
			this.getView().download(newUrl);
		}
	}

	/**
	 * Packs every invoice file, plus one nested zip of attachments, from the cached message of
	 * all bills. Exactly one tip appears when nothing could be added or the upload fails.
	 */
	private void downloadAllFile() {
		String expenseMessage = this.getView().getPageCache().get("expenseMessage");
		if (StringUtils.isEmpty(expenseMessage)) {
			this.getView().showErrorNotification(ResManager.loadKDString("请导入“发票”或“附件”。", "FpzsViewInvoicesPlugin_7", "imc-rim-formplugin", new Object[0]));
			return;
		}
		String expenseNum = this.getView().getPageCache().get("expenseNum");
		JSONObject expenseMessageObj = JSONObject.parseObject(expenseMessage);
		JSONObject expenseData = expenseMessageObj.getJSONObject("data");
		JSONArray attachmentArray = expenseData.getJSONArray("attachment");
		JSONArray electronicInvoiceArray = expenseData.getJSONArray("electronicInvoice");
		JSONArray paperInvoiceArray = expenseData.getJSONArray("paperInvoice");
		JSONArray overSeaInvoiceArray = expenseData.getJSONArray("overSeaInvoice");
		// Invoices from the three arrays are combined into one list; absent arrays are skipped.
		JSONArray invoices = new JSONArray();
		if (electronicInvoiceArray != null) {
			invoices.addAll(electronicInvoiceArray);
		}
		if (paperInvoiceArray != null) {
			invoices.addAll(paperInvoiceArray);
		}
		if (overSeaInvoiceArray != null) {
			invoices.addAll(overSeaInvoiceArray);
		}
		InvoiceFileDownloadService downloadService = new InvoiceFileDownloadService();
		boolean isSuccess = false;
		if (invoices.size() > 0 || (attachmentArray != null && attachmentArray.size() > 0)) {
			// Maps serialNo to a fallback file name. Serial numbers must be unique here:
			// Collectors.toMap throws IllegalStateException on a repeated key, and its HashMap
			// result gives no defined order for the entries in the zip.
			Map<String, String> resultMap = IntStream.range(0, invoices.size())
					.mapToObj(invoices::getJSONObject)
					.collect(Collectors.toMap(jsonObject -> jsonObject.getString("serialNo"),
							this::getNormalFileName));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			boolean isAllEmpty = true;// 只有所有文件为空的情况下提示
			try (ZipOutputStream zos = new ZipOutputStream(baos)) {
				if (attachmentArray != null && attachmentArray.size() > 0) {
					// Attachment names are keyed by localUrl, so two items with the same URL are
					// packed once, under the name of the later one.
					Map<String, String> attachUrlInfo = Maps.newHashMap();
					for (int i = 0; i < attachmentArray.size(); i++) {
						JSONObject attachObj = attachmentArray.getJSONObject(i);
						String localUrl = attachObj.getString("localUrl");
						if (StringUtils.isNotEmpty(localUrl)) {
							// The original file name, else the name with the file's extension.
							String attachName = attachObj.getString("originalFileName");
							// E.g. attachName receipt with a decoded path whose type is png gives
							// receipt.png.
							if (StringUtils.isEmpty(attachName)) {
								attachName = attachObj.getString("attachName") + "." + FileUtils.getFileTypeByPath(FileUtils.getDecodeRealPath(localUrl));
							}
							attachUrlInfo.put(localUrl, attachName);
						}
					}
					Pair<Boolean, InputStream> attachZipStream = null;
					try {
						attachZipStream = downloadService.downloadFilesZip(attachUrlInfo);
						if (attachZipStream != null) {
							isAllEmpty = false;
							// The left flag marks attachments over the size limit: a tip is shown
							// and the nested zip is left out, yet the result already counts as
							// found, so the empty-result tip below is not shown.
							if (attachZipStream.getLeft()) {
								// 附件超过大小限制不下载
								this.getView().showTipNotification(ResManager.loadKDString("暂不支持下载，单据的附件大小超过最大限制50M。", "FpzsViewInvoicesPlugin_32", "imc-rim-formplugin", new Object[0]));
							} else {
								downloadService.addZipEntry(zos, "attach_" + UUID.randomUUID() + ".zip", attachZipStream.getRight());
							}
						}
					} finally {
						// Closes the attachment stream whatever happened above; errors on close
						// are ignored.
						if (attachZipStream!=null && attachZipStream.getRight() != null) {
							try {
								attachZipStream.getRight().close();
							} catch (Exception ignore) {

							}
						}
					}
				}
				// Repeated names get a counter: the first A keeps A, the next becomes A_1, then
				// A_2, before the suffix reported by the service is added.
				Map<String, Integer> fileNameIndexMap = Maps.newHashMapWithExpectedSize(8);
				for (Map.Entry<String, String> entry : resultMap.entrySet()) {
					Pair<String, InputStream> booleanInputStreamPair = downloadService.downloadInvoiceOneFilesUrl(entry.getKey());
					if(booleanInputStreamPair == null) {
						continue;
					}
					// try-with-resources closes each invoice stream after its entry is written; a
					// null stream is skipped without marking the zip as having content.
					try (InputStream zipStream = booleanInputStreamPair.getRight()) {
						if (zipStream != null) {
							isAllEmpty = false;
							String fileName = downloadService.getDownloadInvoiceFiLeNameByConfig(entry.getKey());
							//如果为空，则使用默认的文件名
							if(StringUtils.isEmpty(fileName)){
								fileName = entry.getValue();
							}
							if (fileNameIndexMap.containsKey(fileName)) {
								// 重复文件名称，做累加
								int index = fileNameIndexMap.get(fileName) + 1;
								fileNameIndexMap.put(fileName, index);
								fileName = fileName + "_" + index;
							} else {
								fileNameIndexMap.put(fileName, 0);
							}
							String suffix = booleanInputStreamPair.getLeft();
							LOGGER.info("{}文件后缀为：{}",entry.getKey(),suffix);
							downloadService.addZipEntry(zos, fileName + "." + suffix, zipStream);
						}
					}
				}

			} catch (IOException e) {
				LOGGER.error("downloadAllFile IOException:", e);
			}
			// An IOException while zipping is only logged; whatever was marked found so far still
			// decides between the tip and the upload below.
			if (isAllEmpty) {
				this.getView().showTipNotification(ResManager.loadKDString("无文件，或文件下载失败", "InvoiceCollectEditPlugin_14", "imc-rim-formplugin", new Object[0]));
				return;
			} else {
				String url = null;
				try (InputStream in = new ByteArrayInputStream(baos.toByteArray())) {
					if(StringUtils.isEmpty(expenseNum)){
						expenseNum = UUID.randomUUID();
					}
					// The zip goes to the temporary file cache named after the bill number, or a
					// random UUID when none is cached, with 5000 as the timeout argument; a
					// failure is logged and leaves url null, which leads to the final tip.
					url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(expenseNum + ".zip",
							in, 5000);
				} catch (Exception e) {
					LOGGER.info("downloadAllFile-download exception:{}", e);
				}
				if (StringUtils.isNotEmpty(url)) {
					isSuccess = true;
					String newUrl = FileUtils.getOneDownloadUrl(url, this.getView().getEntityId(), 0L, RimPermItemEnum.ITEM_VIEW.getPermId());
					this.getView().download(newUrl);
				}
			}
		}
		if (!isSuccess) {
			this.getView().showTipNotification(ResManager.loadKDString("无文件，或文件下载失败", "InvoiceCollectEditPlugin_14", "imc-rim-formplugin", new Object[0]));
		}
	}

	/**
	 * Returns the file type FileUtils.getFileContent reports for an invoice's original file.
	 * original_type picks the column: 4 ofd_url, 1 pdf_url, 2 image_url, 9 xml_url; any other
	 * code, or an empty URL, falls back to tax_pdf_url. The whole file is fetched to learn its
	 * type, and null is returned when no URL is found.
	 */
	private String getFileType(String serialNo){
		//文件下载
		QFilter filter = new QFilter("serial_no", "=", serialNo);
		DynamicObject fileObj = QueryServiceHelper.queryOne("rim_invoice_file",
				"pdf_url,ofd_url,image_url,xml_url,tax_pdf_url,tax_ofd_url,tax_xml_url,original_type", new QFilter[]{filter});
		Map<String, Object> fileMap = DynamicObjectUtil.dynamicObject2Map(fileObj);
		String originType = CommonUtils.getJsonValue(fileMap, String.class, "original_type");
		String originUrl = "";
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(originType)) {
			if ("4".equals(originType)) {
				originUrl = CommonUtils.getJsonValue(fileMap, String.class, "ofd_url");
			}
			if ("1".equals(originType)) {
				originUrl = CommonUtils.getJsonValue(fileMap, String.class, "pdf_url");
			}
			if ("2".equals(originType)) {
				originUrl = CommonUtils.getJsonValue(fileMap, String.class, "image_url");
			}
			if ("9".equals(originType)) {
				originUrl = CommonUtils.getJsonValue(fileMap, String.class, "xml_url");
			}
		}
		if (org.apache.commons.lang3.StringUtils.isEmpty(originUrl)) {
			originUrl = CommonUtils.getJsonValue(fileMap, String.class, "tax_pdf_url");
		}
		if (StringUtils.isNotEmpty(originUrl)) {
			Pair<String, byte[]> fileContent = FileUtils.getFileContent(originUrl);
			return fileContent.getLeft();
		}
		return null;
	}
	/**
	 * Builds the fallback zip entry name code_number, e.g. code 011001 and number 12345 give
	 * 011001_12345, or just the number when the code is empty. Train tickets lacking both use
	 * printingSequenceNo and trainNum instead, and when everything is empty a random UUID keeps
	 * the name non-empty.
	 */
	private String getNormalFileName(JSONObject jsonObject) {
		String invoiceCode = jsonObject.getString("invoiceCode");
		String invoiceNo = jsonObject.getString("invoiceNo");
		if (StringUtils.isEmpty(invoiceCode) && StringUtils.isEmpty(invoiceNo)) {
			Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(jsonObject.getString("invoiceType"));
			if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
				invoiceCode = jsonObject.getString("printingSequenceNo");
				invoiceNo = jsonObject.getString("trainNum");
			}
		}
		String result = StringUtils.isEmpty(invoiceCode) ? invoiceNo : (invoiceCode + "_" + invoiceNo);
		if (StringUtils.isEmpty(result)) {
			result = UUID.randomUUID();
		}
		return result;
	}

	/**
	 * Asks InvoiceFileDownloadService for the file URL of one serialNo and downloads it through a
	 * one-time URL; an empty serialNo returns silently, an empty URL shows a tip.
	 */
	private void downloadInvoiceFile(String serialNo) {
		// 文件下载
		if (StringUtils.isEmpty(serialNo)) {
			return;
		}
		boolean isSuccess = false;
		InvoiceFileDownloadService downloadService = new InvoiceFileDownloadService();
		String downloadUrl = downloadService.downloadInvoiceFile(serialNo);
		if (StringUtils.isNotEmpty(downloadUrl)) {
			isSuccess = true;
			String newUrl = FileUtils.getOneDownloadUrl(downloadUrl, this.getView().getEntityId(), 0L, RimPermItemEnum.ITEM_VIEW.getPermId());
			this.getView().download(newUrl);
		}
		if (!isSuccess) {
			this.getView().showTipNotification(ResManager.loadKDString("无文件，或文件下载失败", "InvoiceCollectEditPlugin_14", "imc-rim-formplugin", new Object[0]));
		}
	}

	/**
	 * Decodes a generated control key into prefix, four-digit bill index and viewIndex. Container
	 * keys start with typeflexpanel1_ (15 characters), image keys with typeimage1_ (11), e.g.
	 * typeimage1_1_1001abc gives prefix 1_, index 1001, viewIndex abc. Inner panels such as
	 * typeflexpanel3_ are cut the same way because their prefixes are equally long; other control
	 * types are ignored.
	 */
	private void invoiceRowClick(Control control) {
		String typeId = "";
		String index = "";
		String perfix = PERFIX_IMAGE;
		if (control instanceof Image || control instanceof Container) {
			if (control instanceof Image) {
				Image image = (Image) control;
				typeId = image.getKey().substring(17, image.getKey().length());
				index = image.getKey().substring(13, 17);
				perfix = image.getKey().substring(11, 13);
			} else if (control instanceof Container) {
				Container imageContainer = (Container) control;
				typeId = imageContainer.getKey().substring(21, imageContainer.getKey().length());
				index = imageContainer.getKey().substring(17, 21);
				perfix = imageContainer.getKey().substring(15, 17);
			}
			setImageStyle(typeId, perfix, index);
			showInvoiceInfo(typeId, perfix);
			this.getView().setVisible(Boolean.FALSE, new String[] {"saleslist_flex"});
			this.getView().setVisible(Boolean.TRUE, new String[] {"invoice_flex_show"});
		}
	}

	/**
	 * Previews one or more items, given as a comma-joined viewIndex, with the given operation,
	 * then swaps the single form's original and snapshot buttons. The display flag of the last
	 * item is the one sent to the custom control.
	 */
	private void showSingleImg(String opName, String serialNo) {
		String[] serialNos = serialNo.split(",");
		List<Map<String, Object>> urlList = new ArrayList<>(8);
		Map<String, Object> urlMap = null;
		String serialNo1 = null;
		JSONObject invoice = null;
		String showPdf = DISPLAY_FLAG_MARKIMAGE;
		for (String serial : serialNos) {
			invoice = getExpenseCacheData(serial);
			urlMap = new HashMap<>();
			showPdf = setValueToUrlMap(urlMap, invoice, opName);
			urlList.add(urlMap);
			invoice.put("showpdfonly", urlMap.get("showpdfonly"));
		}
		showImg(urlList, PERFIX_IMAGE, showPdf);
		isShowSnapshotImg(null, 0, opName);
	}

	/**
	 * Comma-joined viewIndexes, produced when grouped paper invoices share one image, switch to
	 * the mixture view: one card row per invoice, numbered from 1, and all their previews go to
	 * the custom control together. A single viewIndex goes to showSingleInfo instead.
	 */
	private void showInvoiceInfo(String serialNo, String perfix) {
		if (StringUtils.isEmpty(serialNo)) {
			return;
		}
		String[] serialNos = serialNo.split(",");
		if (serialNos.length == 1) {
			// 单张发票
			showSingleInfo(serialNo, perfix);
			return;
		}
		this.getView().setVisible(Boolean.TRUE, new String[] {"flex_mixture"});
		this.getView().setVisible(Boolean.FALSE, new String[] {"flex_single"});
		JSONObject invoice = null;
		// The card entry is cleared first so rows of a previously shown group do not remain.
		getModel().deleteEntryData(INVOICE_DETAIL_ENTRYENTITY);
		int index = 1;
		Map<String, Object> urlMap = null;
		List<Map<String, Object>> urlList = new ArrayList<>(serialNos.length);
		String showOther = DISPLAY_FLAG_MARKIMAGE;
		for (String serial : serialNos) {
			invoice = getExpenseCacheData(serial);
			urlMap = new HashMap<>();
			showOther = setValueToUrlMap(urlMap, invoice, null);
			urlList.add(urlMap);
			invoice.put("showpdfonly", urlMap.get("showpdfonly"));

			showInfo(invoice, index);
			index++;
		}
		showImg(urlList, perfix, showOther);
	}

	/**
	 * 展示图片
	 *
	 * @param urlList
	 * @param perfix
	 * @param displayFlag
	 */
	private void showImg(List<Map<String, Object>> urlList, String perfix, String displayFlag) {
		// Sends the preview payload to invoice_customcontrolap. A null or empty displayFlag falls
		// back to markImage, and time carries the current milliseconds, so two calls with the same
		// list still send different data.
		showImgExt(urlList);
		CustomControl customcontrol = this.getControl("invoice_customcontrolap");
		JSONObject map = new JSONObject();
		map.put("pageId", getView().getPageId());
		map.put("list", urlList);
		map.put("showBtn", BigDecimalUtil.transDecimal(getPageCache().get("invoiceSize")).intValue() > 1);
		map.put("flexKey", "#invoice_flex_show");
		map.put("displayFlag", DISPLAY_FLAG_MARKIMAGE);
		if (StringUtils.isNotEmpty(displayFlag)) {
			map.put("displayFlag", displayFlag);
		}
		map.put("time", System.currentTimeMillis());
		ScannerService.addCustomParam(map, "viewinvoice");
		customcontrol.setData(map);
	}

	/**
	 * Extension hook called with the URL list before it is sent; it does nothing here.
	 */
	protected void showImgExt(List<Map<String, Object>> urlList) {
	}

	/**
	 * Handles the custom control's imageIndex event for previous/next. The arguments must contain
	 * type after position 0; next after position 0 moves forward, anything else backward. Stepping
	 * past either end shows a tip and keeps the current selection; otherwise the neighbour's
	 * control key is rebuilt, typeimage1_ or typeflexpanel1_ plus its prefixed viewIndex, and
	 * passed to invoiceRowClick.
	 */
	@Override
	public void customEvent(CustomEventArgs e) {
		if (!"imageIndex".equals(e.getEventName()) || e.getEventArgs().indexOf("type") <= 0) {
			return;
		}
		String indexListStr = this.getPageCache().get("indexList");
		JSONObject indexJson = null;
		if (!StringUtils.isEmpty(indexListStr)) {
			indexJson = JSONObject.parseObject(indexListStr);
		}
		if (indexJson == null) {
			return;
		}
		String currentTab = this.getPageCache().get("currentTab");
		String serialNo = null;
		JSONArray indexList = null;
		String controlType = "typeflexpanel1_";
		if(LIST_TAB.equals(currentTab)){
			serialNo = this.getView().getPageCache().get("selectpanel2_");
			indexList = indexJson.getJSONArray(LIST_TAB+"Invoice");
		}else{
			serialNo = this.getView().getPageCache().get("selectpanel1_");
			indexList = indexJson.getJSONArray(IMAGE_TAB+"Invoice");
			controlType = "typeimage1_";
		}
		if (serialNo == null) {
			return;
		}
		// The selected key is matched by suffix against the tab's list; a selection not found
		// leaves idx at 0, so stepping behaves as if the first item were selected.
		int idx = 0;
		for (int i = 0; i < indexList.size(); i++) {
			String ss = indexList.getString(i);
			if (serialNo.endsWith(ss)) {
				idx = i;
				break;
			}
		}
		if (e.getEventArgs().indexOf("next") > 0) {
			idx++;
		} else {
			idx--;
		}
		if (idx >= indexList.size()) {
			idx = 0;
			this.getView().showTipNotification(ResManager.loadKDString("已经是最后一个。", "FpzsViewInvoicesPlugin_8", "imc-rim-formplugin", new Object[0]), Integer.valueOf(1000));
			return;
		}
		if (idx < 0) {
			idx = indexList.size() - 1;
			this.getView().showTipNotification(ResManager.loadKDString("已经是第一个。", "FpzsViewInvoicesPlugin_9", "imc-rim-formplugin", new Object[0]), Integer.valueOf(1000));
			return;
		}
		Control control = this.getControl(controlType + indexList.getString(idx));
		this.invoiceRowClick(control);
	}

	/**
	 * Fills one preview entry and returns its display flag. Types the platform can't preview get a
	 * placeholder page and return at once. File types 1, 5, 6, 7 and 8 without a snapshot preview
	 * their download or local URL; OFD items without a real snapshot use the PDF copy, else an OFD
	 * preview or the placeholder. A PDF may then replace the image, the original-file operation
	 * may override the URL, and verify_level picks the mark colour.
	 */
	private String setValueToUrlMap(Map<String, Object> urlMap, JSONObject data, String opName) {
		String showPdf = DISPLAY_FLAG_MARKIMAGE;
		String snapshotUrl = data.getString("snapshotUrl");
		String fileType = data.getString("fileType");
		if(!FileUtils.isAllowPreviewFileType(fileType)){
			String domain = UrlService.getDomainContextUrl();
			String text = String.format(ResManager.loadKDString("暂不支持该格式预览，可点击下载文件按钮下载文件至本地", "FpzsViewInvoicesPlugin_33", "imc-rim-formplugin", new Object[0]));
			// The placeholder is the platform page default.html with the localized text as its
			// query value; rotation and mark colour are not added on this path.
			urlMap.put("url", domain.concat("/kingdee/imc/viewinvoice/default.html?text=").concat(text));
			showPdf = DISPLAY_FLAG_SHOWOTHER;
			return showPdf;
		}else if(("1".equalsIgnoreCase(fileType)
				|| "7".equalsIgnoreCase(fileType)
				|| "6".equalsIgnoreCase(fileType)
				|| "8".equalsIgnoreCase(fileType)
				|| "5".equalsIgnoreCase(fileType)) && StringUtils.isEmpty(snapshotUrl)){
			showPdf = DISPLAY_FLAG_SHOWOTHER;
			// downloadUrl is preferred over localUrl as the preview source.
			snapshotUrl = Optional.ofNullable(data.getString("downloadUrl")).orElseGet(()->data.getString("localUrl"));
		} else if ("4".equalsIgnoreCase(fileType) ||
				"ofd".equalsIgnoreCase(fileType)) {
			// A local icon counts as no snapshot, so the PDF copy is tried instead.
			if (StringUtils.isEmpty(snapshotUrl) || AttachConstant.isLocalIcon(snapshotUrl)) {
				showPdf = DISPLAY_FLAG_SHOWOTHER;
				snapshotUrl = FpzsConstant.getPdfUrl(data);
				if (StringUtils.isEmpty(FpzsConstant.getPdfUrl(data))) {
					String downloadUrl = CommonUtils.getJsonValue(data, String.class, true, "downloadUrl", "localUrl");
					// The OFD preview is used only when FileUtils.ablePreView allows it; its map
					// is returned as it is, without rotation or mark colour.
					if (StringUtils.isNotEmpty(downloadUrl) && FileUtils.ablePreView("ofd")) {
						Map<String, String> map = UrlServiceUtils.getAttachmentPreviewUrlAndType(downloadUrl, "ofd", null);
						urlMap.putAll(map);
						return DISPLAY_FLAG_SHOWOTHER;
					}
					String domain = UrlService.getDomainContextUrl();
					String text = String.format(ResManager.loadKDString("暂不支持该格式预览，可点击下载文件按钮下载文件至本地", "FpzsViewInvoicesPlugin_33", "imc-rim-formplugin", new Object[0]));
					urlMap.put("url", domain.concat("/kingdee/imc/viewinvoice/default.html?text=").concat(text));
					showPdf = DISPLAY_FLAG_SHOWOTHER;
					return showPdf;
				}
			}
		}
		String ofdUrl1 = CommonUtils.getJsonValue(data, String.class, true, "ofdurl", "ofdUrl");
		// Both spellings of the PDF key are accepted. PDF-only mode needs a PDF URL,
		// FpzsConstant.isShowPdf and an op name free of view_snapshot_file and view_original_file;
		// contains makes the _v button keys match too, and a null op name passes.
		String pdfUrl1 = CommonUtils.getJsonValue(data, String.class, true, "pdfUrl", "pdfurl");
		// 直接显示PDF
		boolean showPdfOnly = !StringUtils.isBlank(pdfUrl1)
				&& !StringUtils.contains(opName, VIEW_SNAPSHOT_FILE)
				&& !StringUtils.contains(opName, VIEW_ORIGINAL_FILE)
				&& FpzsConstant.isShowPdf();
		// 非封面、非附件时，按原文件数量判断是否只显示PDF
		String type = data.getString("type");
		// Covers (type 1) and attachments (type 4) keep the result above; other items keep
		// PDF-only mode only when getInvoiceUrlCount of their OFD and PDF URLs is at most 1, so a
		// count of 2 falls back to the image view.
		if (showPdfOnly && !"1".equals(type) && !"4".equals(type)) {
			int count = new FpzsViewInvoiceServiceAdapter().getInvoiceUrlCount(ofdUrl1, pdfUrl1);
			showPdfOnly = count <= 1;
		}
		if (showPdfOnly) {
			Map<String, String> map = UrlServiceUtils.getAttachmentPreviewUrlAndType(FpzsConstant.getPdfUrl(data), "1", "invoice.pdf");
			urlMap.putAll(map);
			showPdf = DISPLAY_FLAG_SHOWOTHER;
			// showpdfonly 1 makes showSingleInfo and showInfo offer the snapshot button instead of
			// the original-file button.
			urlMap.put("showpdfonly", "1");
		} else {
			// 图片展示优先级: 预览图，本地地址
			if (StringUtils.isNotEmpty(snapshotUrl)) {
				// 如果有预览图，获取扩展名兜底
				String fileExtension = FileUtils.getFileType(snapshotUrl, snapshotUrl);
				String fileName = "invoice.jpg";
				if (StringUtils.isNotEmpty(fileExtension)) {
					// E.g. a png snapshot is named invoice.png; when no extension is found the
					// name stays invoice.jpg.
					fileName = fileName.replace("jpg", fileExtension);
				}
				Map<String, String> map = UrlServiceUtils.getAttachmentPreviewUrlAndType(snapshotUrl, "2", fileName, FileUtils.isImage(fileExtension));
				urlMap.putAll(map);
			} else {
				Map<String, String> map = UrlServiceUtils.getAttachmentPreviewUrlAndType(data.getString("localUrl"),
						fileType, null, "2".equalsIgnoreCase(fileType));
				urlMap.putAll(map);
			}
		}

		// A missing rotation defaults to 0 degrees; pixel and region default to empty text.
		urlMap.put("rotateDeg", Optional.ofNullable(data.getString("rotationAngle")).orElse("0"));
		urlMap.put("pixel", Optional.ofNullable(data.getString("pixel")).orElse(""));
		urlMap.put("region", Optional.ofNullable(data.getString("region")).orElse(""));

		// Viewing the original replaces the URL chosen above, except for file type 6. The first
		// non-empty of pdfurl, pdfUrl, localUrl and downloadUrl is used, then imageUrl; in
		// multi-tenant mode a mapped local URL replaces it when one exists.
		if (StringUtils.contains(opName, VIEW_ORIGINAL_FILE) && !"6".equals(fileType)) {
			String pdfUrl = CommonUtils.getJsonValue(data, String.class, true, "pdfurl", "pdfUrl", "localUrl", "downloadUrl");
			if(StringUtils.isEmpty(pdfUrl)) {
				pdfUrl = data.getString("imageUrl");
			}
			MultiTenantService service = new MultiTenantService();
			if (service.isMultiTenant()) {
				String newUrl = service.getLocalUrl(pdfUrl);
				if (newUrl != null) {
					pdfUrl = newUrl;
				}
			}
			showPdf = DISPLAY_FLAG_SHOWIMAGE;
			if (StringUtils.isNotEmpty(pdfUrl) && !"6".equalsIgnoreCase(fileType)) {
				String fType = FileUtils.getFileTypeByPath(pdfUrl);
				// PDF-like items, a pdf path or file types 1, 4, 5, 7 and 8, use the document
				// preview and showOther; the rest use the image preview and keep showImage.
				if (("pdf".equalsIgnoreCase(fType) || "1".equals(fileType)
						|| "4".equals(fileType) || "7".equals(fileType)
						|| "5".equals(fileType) || "8".equals(fileType))
				) {
					showPdf = DISPLAY_FLAG_SHOWOTHER;
					Map<String, String> map = UrlServiceUtils.getAttachmentPreviewUrlAndType(pdfUrl, fType, null);
					urlMap.putAll(map);
				} else {
					Map<String, String> map = UrlServiceUtils.getAttachmentPreviewUrlAndType(pdfUrl, fType, null, FileUtils.isImage(fType));
					urlMap.putAll(map);
				}
			}
		}
		String verify_level = data.getString("verify_level");
		String markColor = null;
		// verify_level 0 and 1 share the red colour and 2 gets orange; any other value sends a
		// null colour.
		if("0".equals(verify_level)){
			markColor = "#EB5D5D";
		}else if("1".equals(verify_level)){
			markColor = "#EB5D5D";
		}else if("2".equals(verify_level)){
			markColor = "#FF933D";
		}
		urlMap.put("markColor", markColor);
		return showPdf;
	}

	/**
	 * Fills the single-item form for one raw viewIndex: preview, caption, field rows, voucher
	 * section, verification text, related attachments and action buttons. type decides the layout:
	 * 2 or 3 invoice, 1 cover, anything else attachment. It sets v_serial_no, which click reads
	 * for later button actions, and caches currentTaxNo and list_serial_no for the blacklist form
	 * and the sales list. A viewIndex missing from the cache is replaced by an empty object.
	 */
	private void showSingleInfo(String viewIndex, String perfix) {
		if (StringUtils.isEmpty(viewIndex)) {
			return;
		}
		// Rows of the previous item's related attachments are removed before the new ones are
		// added below.
		this.getModel().deleteEntryData(ATTACH_ENTRYENTITY);
		// 单张发票
		this.getView().setVisible(Boolean.TRUE, new String[] {"flex_single"});
		this.getView().setVisible(Boolean.FALSE, new String[] {"flex_mixture"});
		List<Map<String, Object>> urlList = new ArrayList<>(1);
		JSONObject invoice = getExpenseCacheData(viewIndex);
		if(invoice == null){
			invoice = new JSONObject();
		}
		showViewOriginalFilePageNo(invoice);
		String serialNo = invoice.getString("serialNo");
		Map<String, Object> urlMap = new HashMap<>();
		Long invoiceType = invoice.getLong("invoice_type");
		String type = invoice.getString("type");
		// 4 是附件
		boolean isAttach = "4".equals(type);
		String showPdf;
		if (isAttach) {
			// Attachments are previewed directly as their original file, and the attachment
			// download button replaces the invoice one.
			showPdf = setValueToUrlMap(urlMap, invoice, VIEW_ORIGINAL_FILE_V);
			getView().setVisible(Boolean.FALSE, new String[]{DOWNLOAD_INVOICE_FILE});
			getView().setVisible(Boolean.TRUE, new String[]{DOWN_ATTACH_FILE});
		} else {
			showPdf = setValueToUrlMap(urlMap, invoice, null);
			getView().setVisible(Boolean.TRUE, new String[]{DOWNLOAD_INVOICE_FILE});
			getView().setVisible(Boolean.FALSE, new String[]{DOWN_ATTACH_FILE});
		}
		urlList.add(urlMap);
		showImg(urlList, perfix, showPdf);

		this.getModel().setValue("v_serial_no", viewIndex);
		FpzsViewFieldEnum[] fpzsViewFieldEnums = FpzsViewFieldEnum.getInvoiceViewFields(invoiceType);
		Label label = (Label) this.getControl(TITLE_LABELAP);
		boolean isZhCn = InvoiceConfigUtils.isZhCn();
		if ("2".equals(type) || "3".equals(type)) {
			this.getView().setVisible(Boolean.TRUE, new String[] {"k_expense_status", "l_expense_status", "v_expense_status", "l_invoice_type", "k_invoice_type", "v_invoice_type"});
			this.getView().setVisible(Boolean.FALSE, new String[] {"k_attach_category"});
			if (!isZhCn) {
				// 非中文环境隐藏报销状态
				this.getView().setVisible(Boolean.FALSE, new String[] {"v_expense_status"});
			} else {
				this.getModel().setValue("v_expense_status", invoice.getString("expenseStatus"));
			}
			this.getModel().setValue("v_invoice_type", invoiceType);

			// The voucher section appears only when rim_invoice_voucher holds a row for this
			// serialNo; otherwise its rows are hidden so values of a previously shown item do not
			// stay on screen.
			boolean isHaveVoucher = voucherIsExist(serialNo);
			if(isHaveVoucher) {
				getView().setVisible(Boolean.TRUE, new String[]{"voucher_lab", DOWNLOAD_INVOICE_VOUCHER});
				DynamicObject invoiceVoucher = getInvoiceVoucher(serialNo);
				setVoucherLabel(invoiceVoucher);
			}else {
				hideVoucherLabel();
				getView().setVisible(Boolean.FALSE, new String[]{"voucher_lab", DOWNLOAD_INVOICE_VOUCHER});
			}

			label.setText(ResManager.loadKDString("发票信息", "FpzsViewInvoicesPlugin_10", "imc-rim-formplugin", new Object[0]));
			// 非中文环境不展示查验状态
			if (isZhCn && InputInvoiceTypeEnum.needCheck(invoiceType)) {
				// Check status 1 or 4 shows the checked icon, other statuses the unchecked icon.
				if ("1".equals(invoice.getString("checkStatus"))
						|| "4".equals(invoice.getString("checkStatus"))) {
					// 已查验
					this.getView().setVisible(Boolean.FALSE, new String[] {"v_uncheck_imageap"});
					this.getView().setVisible(Boolean.TRUE, new String[] {"v_check_imageap"});
				} else {
					this.getView().setVisible(Boolean.FALSE, new String[] {"v_check_imageap"});
					this.getView().setVisible(Boolean.TRUE, new String[] {"v_uncheck_imageap"});
				}
			} else {
				this.getView().setVisible(Boolean.FALSE, new String[] {"v_uncheck_imageap", "v_check_imageap"});
			}
			// 使用List发票页签缓存流水号，初始化销货清单
			this.getPageCache().put("list_serial_no", serialNo);
			InvoiceSalesListService.getInstance().initSaleslist(this.getView(),PERFIX_SINGLE);
		} else if ("1".equals(type)) {
			this.getView().setVisible(Boolean.FALSE, new String[] {"k_expense_status", "l_expense_status", "v_expense_status", "l_invoice_type", "k_invoice_type", "v_invoice_type",
					"v_uncheck_imageap", "v_check_imageap", SHOW_IMAGE_V, SHOW_SALESLIST_V, "k_attach_category"});
			label.setText(ResManager.loadKDString("封面信息", "FpzsViewInvoicesPlugin_11", "imc-rim-formplugin", new Object[0]));
			fpzsViewFieldEnums = FpzsViewFieldEnum.getCoverViewFields();
			this.getView().setVisible(Boolean.FALSE, new String[] {DOWNLOAD_INVOICE_FILE});
			this.getView().setVisible(Boolean.FALSE, new String[] {"voucher_lab", DOWNLOAD_INVOICE_VOUCHER});
			hideVoucherLabel();
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] {"l_expense_status", "v_expense_status", "l_invoice_type", "v_invoice_type", "v_uncheck_imageap",
			"v_check_imageap", SHOW_IMAGE_V, SHOW_SALESLIST_V});
			label.setText(ResManager.loadKDString("附件信息", "FpzsViewInvoicesPlugin_12", "imc-rim-formplugin", new Object[0]));
			this.getView().setVisible(Boolean.TRUE, new String[] {"k_attach_category"});
			this.getModel().setValue("v_attach_category", invoice.getLong("attachCategory"));
			fpzsViewFieldEnums = FpzsViewFieldEnum.getAttachViewFields();
			this.getView().setVisible(Boolean.FALSE, new String[] {"voucher_lab", DOWNLOAD_INVOICE_VOUCHER});
			hideVoucherLabel();
		}

		// Rows are numbered from 1 in enum order, so row n shows the nth field. For
		// currency-bearing types a decimal field is written twice, the second time with the
		// currency's precision, which replaces the first text.
		if (!ObjectUtils.isEmpty(fpzsViewFieldEnums)) {
			int index = 1;
			String fieldName;
			for (FpzsViewFieldEnum fpzsViewFieldEnum : fpzsViewFieldEnums) {
				fieldName = getFieldName(invoiceType, fpzsViewFieldEnum);
				setSingleLabel(index, fieldName, getValue(invoice, fpzsViewFieldEnum.getNumber(), fpzsViewFieldEnum.getClazz()));
				if (InputInvoiceTypeEnum.containCurrencyId(invoiceType) && BigDecimal.class.equals(fpzsViewFieldEnum.getClazz())){
					setSingleLabel(index,fieldName,getDecimalValue(invoice,fpzsViewFieldEnum.getNumber(),fpzsViewFieldEnum.getClazz()));
				}
				// The seller tax number is cached for the blacklist view that the view_detail
				// button opens.
				if(fpzsViewFieldEnum.getNumber().equals("salerTaxNo")){
					String value = getValue(invoice, fpzsViewFieldEnum.getNumber(), fpzsViewFieldEnum.getClazz());
					getPageCache().put("currentTaxNo",value);
				}
				index++;
			}
			// Train tickets get one extra row holding the business-type name from the
			// rim_inv_train combo; the electronic train type uses rim_inv_train_ele.
			if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
				// 火车票业务类型
				 String value = MetadataUtil.getComboItemName("rim_inv_train",
						"business_type", invoice.getString("businessType"));
				setSingleLabel(index, ResManager.loadKDString("业务类型", "FpzsViewInvoicesPlugin_13", "imc-rim-formplugin", new Object[0]), value);
				 index++;
			}
			if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
				// 火车票电子版业务类型
				String value = MetadataUtil.getComboItemName("rim_inv_train_ele",
						"business_type", invoice.getString("businessType"));
				setSingleLabel(index, ResManager.loadKDString("业务类型", "FpzsViewInvoicesPlugin_13", "imc-rim-formplugin", new Object[0]), value);
				 index++;
			}
			// 隐藏多出来的
			for (int i = index; i < FIELD_FLEX_MAX_INDEX; i++) {
				// Rows from index up to 19 are hidden; the loop stops at the first row key the
				// form lacks.
				Control control = this.getControl(SINGLE_FLEX_PERFIX + i);
				if(control == null){
					break;
				}
				this.getView().setVisible(Boolean.FALSE, new String[] {SINGLE_FLEX_PERFIX + i});
			}
		}
		// 展示查验结果
		String pageId = getView().getPageId();
		PageCache cache = new PageCache(pageId);
		// noVerify is set in voucher mode, where verification results are not shown.
		if(StringUtils.isEmpty(cache.get("noVerify"))){
			showVerify(invoice, null, 0);
		}
		// 附件
		JSONArray attachArray = getAttachCacheData(serialNo);
		// Related attachments are those grouped under this invoice's serialNo by relationId. Each
		// gets a grid row keyed by its viewIndex and a thumbnail chosen in order: snapshot, then
		// local or download URL for images (fileType 2), then the file-type icon prefixed with the
		// domain, then localUrl; the result goes through UrlServiceUtils.getDownloadUrl.
		if (!CollectionUtils.isEmpty(attachArray)) {
			this.getView().setVisible(Boolean.TRUE, new String[] {"flex_s_attach"});
			Label attachCountLabel = (Label) this.getControl("s_attach_count");
			attachCountLabel.setText(String.format(ResManager.loadKDString("查看关联附件(%s张)", "FpzsViewInvoicesPlugin_14", "imc-rim-formplugin",
					new Object[0]), attachArray.size()));
			String domain = UrlService.getDomainContextUrl();
			for (int i = 0; i < attachArray.size(); i++) {
				JSONObject data = attachArray.getJSONObject(i);
				int row = getModel().createNewEntryRow(ATTACH_ENTRYENTITY);
				getModel().setValue("attach_serial_no", data.getString("viewIndex"), row);
				String fileType = data.getString("fileType");
				String snapshotUrl = data.getString("snapshotUrl");
				if (StringUtils.isEmpty(snapshotUrl) && "2".equals(fileType)) {
					snapshotUrl = CommonUtils.getJsonValue(data, String.class, true, "localUrl", "downloadUrl");
				}
				if (StringUtils.isEmpty(snapshotUrl)) {
					snapshotUrl = getAttachIconUrl(fileType);
					if (StringUtils.isNotEmpty(snapshotUrl)) {
						snapshotUrl = domain.concat(snapshotUrl);
					}
				}
				if (StringUtils.isEmpty(snapshotUrl)) {
					snapshotUrl = data.getString("localUrl");
				}
				snapshotUrl = UrlServiceUtils.getDownloadUrl(snapshotUrl);
				getModel().setValue("picturefield", snapshotUrl, row);
			}
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] {"flex_s_attach"});
		}
		String imgUrl = CommonUtils.getJsonValue(invoice, String.class, true, "snapshotUrl", "downloadUrl", "localUrl", "pdfurl");
		String localUrl = invoice.getString("localUrl");
		// Button choice, first match wins: PDF-only preview offers the snapshot view; a type that
		// can generate a PDF but has no image offers generation; a PDF or OFD attachment with a
		// local file offers the snapshot view; an item with an image offers the original;
		// otherwise none.
		if ("1".equals(urlMap.get("showpdfonly"))) {
			this.getView().setVisible(Boolean.FALSE, new String[] {VIEW_ORIGINAL_FILE_V, CREATE_IMAGE_FILE_V});
			this.getView().setVisible(Boolean.TRUE, new String[] {VIEW_SNAPSHOT_FILE, VIEW_SNAPSHOT_FILE_V});
		} else if (InputInvoiceTypeEnum.canGeneratePdf(invoiceType)
				&& StringUtils.isEmpty(imgUrl)) {
			// 是能生成发票的类型 &&  没有图片地址
			this.getView().setVisible(Boolean.TRUE, new String[] {CREATE_IMAGE_FILE_V});
			this.getView().setVisible(Boolean.FALSE, new String[] {VIEW_ORIGINAL_FILE_V, VIEW_SNAPSHOT_FILE_V});
		} else if (isAttach && StringUtils.isNotEmpty(localUrl) &&
				("1".equals(invoice.getString("fileType"))
						|| "4".equals(invoice.getString("fileType")))) {
			this.getView().setVisible(Boolean.FALSE, new String[] {VIEW_ORIGINAL_FILE_V, CREATE_IMAGE_FILE_V});
			this.getView().setVisible(Boolean.TRUE, new String[] {VIEW_SNAPSHOT_FILE_V});
		} else if (StringUtils.isNotEmpty(imgUrl)) {
			this.getView().setVisible(Boolean.TRUE, new String[] {VIEW_ORIGINAL_FILE_V});
			this.getView().setVisible(Boolean.FALSE, new String[] {CREATE_IMAGE_FILE_V, VIEW_SNAPSHOT_FILE_V});
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] {VIEW_ORIGINAL_FILE_V, CREATE_IMAGE_FILE_V, VIEW_SNAPSHOT_FILE_V});
		}
		// Attachments that can't be previewed lose both view buttons, whatever was chosen above.
		if (isAttach && !FileUtils.isAllowPreviewFileType(invoice.getString("fileType"))) {
			this.getView().setVisible(Boolean.FALSE, new String[] {VIEW_ORIGINAL_FILE_V, VIEW_SNAPSHOT_FILE_V});
		}
	}

	/**
	 * True when rim_invoice_voucher has a row for the serialNo; an empty serialNo gives false
	 * without a query.
	 */
	private boolean voucherIsExist(String serialNo) {
		if(StringUtils.isEmpty(serialNo)) {
			return false;
		}
		DynamicObject voucherObject = QueryServiceHelper.queryOne("rim_invoice_voucher", "id", new QFilter[]{new QFilter("serial_no", "=", serialNo)});
		if(voucherObject != null) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the voucher fields used by setVoucherLabel; an empty serialNo, or no matching row,
	 * gives null.
	 */
	private DynamicObject getInvoiceVoucher(String serialNo) {
		if(StringUtils.isEmpty(serialNo)) {
			return null;
		}
		String selectFields = "id,cert_subject_info,serial_number,start_time,end_time,issuer";
		DynamicObject voucherObject = QueryServiceHelper.queryOne("rim_invoice_voucher", selectFields, new QFilter[]{new QFilter("serial_no", "=", serialNo)});
		return voucherObject;
	}

	/**
	 * Resets the view-original button text, then adds the page count when the original file has
	 * two or more pages. Electronic special and ordinary invoices, or items with an OFD or PDF
	 * URL, are checked; the OFD URL is preferred when both exist. The file is fetched, decoded and
	 * loaded with PDFBox; a parse failure keeps the default text, and a fetch failure is logged.
	 */
	private void showViewOriginalFilePageNo(JSONObject invoice) {
		Label attachCountLabel = (Label) this.getControl(VIEW_ORIGINAL_FILE_V);
		final String defaultText = String.format(ResManager.loadKDString("查看源文件", "FpzsViewInvoicesPlugin_30",
				"imc-rim-formplugin", new Object[0]));
		attachCountLabel.setText(defaultText);
		Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));

		String pdfUrl = CommonUtils.getJsonValue(invoice, String.class, true, "pdfurl", "pdfUrl");
		String ofdUrl = CommonUtils.getJsonValue(invoice, String.class, true, "ofdurl", "ofdUrl");
		if (!InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)
				&& !InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
				&& StringUtils.isEmpty(ofdUrl)
				&& StringUtils.isEmpty(pdfUrl)) {
			return;
		}
		String originalFileUrl = pdfUrl;
		if (StringUtils.isNotEmpty(ofdUrl)) {
			originalFileUrl = ofdUrl;
		}

		// 排除原文件只有xml的case
		if (!new FpzsViewInvoiceServiceAdapter().existInvoiceUrl(ofdUrl, pdfUrl)) {
			return;
		}

		try (InputStream fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(originalFileUrl))) {
			byte[] streamByte = FileUtils.getByte(fileInputStream);
			if(streamByte == null || streamByte.length == 0) {
				return;
			}
			try (PDDocument document = PDDocument.load(streamByte)) {
				int numberOfPages = document.getNumberOfPages();
				if(numberOfPages >= 2) {
				attachCountLabel.setText(String.format(ResManager.loadKDString("查看源文件 共(%s)页", "FpzsViewInvoicesPlugin_29",
						"imc-rim-formplugin", new Object[0]), numberOfPages));
				}
			} catch (Exception e) {
				// ignore
			}
		} catch (Exception e) {
			LOGGER.error("下载文件失败" + originalFileUrl, e);
		}
	}

	/**
	 * 设置单张发票时的标题lable
	 *
	 * @param index
	 * @param fieldName
	 * @param value
	 */
	private void setSingleLabel(int index, String fieldName, String value) {
		// Makes row k_flex_ plus index visible and writes its caption and value, e.g. index 3 uses
		// l_key_3 and l_value_3.
		this.getView().setVisible(Boolean.TRUE, new String[] {SINGLE_FLEX_PERFIX + index});
		Label labelKey = (Label) this.getControl(LABEL_KEY_PREFIX + index);
		Label labelValue = (Label) this.getControl(LABEL_VALUE_PREFIX + index);
		labelKey.setText(fieldName);
		labelValue.setText(value);
	}

	/**
	 * 如果值不为空才显示
	 * @param fieldValue
	 * @param titleField
	 */
	private void setFieldIfNotEmpty(String fieldValue, String titleField) {
		// titleField is a row suffix, e.g. serialnumber addresses k_flex_serialnumber and
		// l_value_serialnumber; an empty value hides the row instead of showing blank text.
		if(StringUtils.isNotEmpty(fieldValue)) {
			this.getView().setVisible(Boolean.TRUE, new String[] {SINGLE_FLEX_PERFIX + titleField});
			Label labelValue = (Label) this.getControl(LABEL_VALUE_PREFIX + titleField);
			labelValue.setText(fieldValue);
		}else {
			this.getView().setVisible(Boolean.FALSE, new String[] {SINGLE_FLEX_PERFIX + titleField});
		}
	}

	/**
	 * 隐藏电子凭证标题
	 */
	private void hideVoucherLabel() {
		// Passing null hides each voucher value row, then the section's header row.
		setFieldIfNotEmpty(null, VOUCHER_CERT_SUBJECT_INFO_TITLE);
		setFieldIfNotEmpty(null, VOUCHER_SERIAL_NUMBER_TITLE);
		setFieldIfNotEmpty(null, VOUCHER_START_TIME_TITLE);
		setFieldIfNotEmpty(null, VOUCHER_END_TIME_TITLE);
		setFieldIfNotEmpty(null, VOUCHER_ISSUER_TITLE);
		this.getView().setVisible(Boolean.FALSE, new String[]{SINGLE_FLEX_PERFIX + VOUCHER_CERT_INFO_TITLE});
	}

	/**
	 * 展示电子凭证信息
	 * @param voucherDynamicObject
	 */
	private void setVoucherLabel(DynamicObject voucherDynamicObject) {
		if(voucherDynamicObject == null) {
			return;
		}
		// Each value row is shown only when non-empty; dates are formatted as yyyy-MM-dd HH:mm:ss
		// in the JVM's default time zone.
		String certSubjectInfo = voucherDynamicObject.getString(VOUCHER_CERT_SUBJECT_INFO_FIELD);
		String serialNumber = voucherDynamicObject.getString(VOUCHER_SERIAL_NUMBER_FIELD);
		Date startTime = voucherDynamicObject.getDate(VOUCHER_START_TIME_FIELD);
		Date endTime = voucherDynamicObject.getDate(VOUCHER_END_TIME_FIELD);
		String issuer = voucherDynamicObject.getString(VOUCHER_ISSUER_FIELD);
		setFieldIfNotEmpty(certSubjectInfo, VOUCHER_CERT_SUBJECT_INFO_TITLE);
		setFieldIfNotEmpty(serialNumber, VOUCHER_SERIAL_NUMBER_TITLE);

		String startTimeStr = null;
		String endTimeStr = null;
		if(startTime != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			startTimeStr = sdf.format(startTime);
		}
		if(endTime != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			endTimeStr = sdf.format(endTime);
		}

		setFieldIfNotEmpty(startTimeStr, VOUCHER_START_TIME_TITLE);
		setFieldIfNotEmpty(endTimeStr, VOUCHER_END_TIME_TITLE);
		setFieldIfNotEmpty(issuer, VOUCHER_ISSUER_TITLE);


		// The header row follows the value rows: hidden when all five values are empty, shown
		// otherwise.
		if(StringUtils.isEmpty(certSubjectInfo)	&& StringUtils.isEmpty(serialNumber) && StringUtils.isEmpty(startTimeStr)
		&& StringUtils.isEmpty(endTimeStr) && StringUtils.isEmpty(issuer)) {
			this.getView().setVisible(Boolean.FALSE, new String[]{SINGLE_FLEX_PERFIX + VOUCHER_CERT_INFO_TITLE});
		}else {
			this.getView().setVisible(Boolean.TRUE, new String[]{SINGLE_FLEX_PERFIX + VOUCHER_CERT_INFO_TITLE});
		}
	}

	/**
	 * 获取字段名称
	 *
	 * @param invoiceType
	 * @param fpzsViewFieldEnum
	 * @return
	 */
	private String getFieldName(Long invoiceType, FpzsViewFieldEnum fpzsViewFieldEnum) {
		// Returns the enum's caption, replaced for some invoice types by a type-specific caption
		// for the date or amount field, e.g. for train tickets the invoice-date field is captioned
		// 乘车日期. A null type keeps the enum caption.
		String fieldKey = fpzsViewFieldEnum.getNumber();
		String fieldName = fpzsViewFieldEnum.getName();
		if (invoiceType == null) {
			return fieldName;
		}
		if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType)) {
			// 出租车
			if (FpzsViewFieldEnum.INVOICE_DATE.getNumber().equals(fieldKey)) {
				fieldName = ResManager.loadKDString("乘车日期", "FpzsViewInvoicesPlugin_15", "imc-rim-formplugin", new Object[0]);
			}
		} else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
			if (FpzsViewFieldEnum.INVOICE_DATE.getNumber().equals(fieldKey)) {
				fieldName = ResManager.loadKDString("乘车日期", "FpzsViewInvoicesPlugin_15", "imc-rim-formplugin", new Object[0]);
			} else if (FpzsViewFieldEnum.TOTAL_AMOUNT.getNumber().equals(fieldKey)) {
				fieldName = ResManager.loadKDString("金额(含税)", "FpzsViewInvoicesPlugin_16", "imc-rim-formplugin", new Object[0]);
			}
		} else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
			if (FpzsViewFieldEnum.INVOICE_DATE.getNumber().equals(fieldKey)) {
				fieldName = ResManager.loadKDString("乘机日期", "FpzsViewInvoicesPlugin_17", "imc-rim-formplugin", new Object[0]);
			} else if (FpzsViewFieldEnum.TOTAL_AMOUNT.getNumber().equals(fieldKey)) {
				fieldName = ResManager.loadKDString("总金额", "FpzsViewInvoicesPlugin_18", "imc-rim-formplugin", new Object[0]);
			}
		} else if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
			if (FpzsViewFieldEnum.INVOICE_DATE.getNumber().equals(fieldKey)) {
				fieldName = ResManager.loadKDString("乘车日期", "FpzsViewInvoicesPlugin_15", "imc-rim-formplugin", new Object[0]);
			} else if (FpzsViewFieldEnum.TOTAL_AMOUNT.getNumber().equals(fieldKey)) {
				fieldName = ResManager.loadKDString("票价", "FpzsViewInvoicesPlugin_19", "imc-rim-formplugin", new Object[0]);
			}
		} else if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceType)) {
			if (FpzsViewFieldEnum.TOTAL_AMOUNT.getNumber().equals(fieldKey)) {
				fieldName = ResManager.loadKDString("金额", "FpzsViewInvoicesPlugin_20", "imc-rim-formplugin", new Object[0]);
			}
		} else if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
			if (FpzsViewFieldEnum.INVOICE_DATE.getNumber().equals(fieldKey)) {
				fieldName = ResManager.loadKDString("填发日期", "FpzsViewInvoicesPlugin_21", "imc-rim-formplugin", new Object[0]);
			}
		} else if (InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)) {
			if (FpzsViewFieldEnum.INVOICE_DATE.getNumber().equals(fieldKey)) {
				fieldName = ResManager.loadKDString("日期", "FpzsViewInvoicesPlugin_22", "imc-rim-formplugin", new Object[0]);
			}
		} else if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)) {
			if (FpzsViewFieldEnum.TOTAL_AMOUNT.getNumber().equals(fieldKey)) {
				fieldName = ResManager.loadKDString("总金额", "FpzsViewInvoicesPlugin_18", "imc-rim-formplugin", new Object[0]);
			}
		}
		return fieldName;
	}

	/**
	 * 获取值
	 *
	 * @param invoice
	 * @param fieldKey
	 * @param <T>
	 * @return
	 */
	private <T> String getValue(JSONObject invoice, String fieldKey, Class<T> clazz) {
		// Formats decimals with BigDecimalUtil.format and dates with DateUtils.format, and reads
		// anything else as text. Fields flagged by FpzsViewFieldEnum.encryptField are passed
		// through InvoiceConvertService.encrypt before display.
		String value = "";
		if (BigDecimal.class.equals(clazz)) {
			value = BigDecimalUtil.format(invoice.getBigDecimal(fieldKey));
		} else if (Date.class.equals(clazz)) {
			value = DateUtils.format(invoice.getDate(fieldKey));
		} else {
			value = invoice.getString(fieldKey);
		}
		if (FpzsViewFieldEnum.encryptField(fieldKey, Boolean.FALSE)) {
			value = InvoiceConvertService.encrypt(value);
		}
		return value;
	}

	/**
	 * Like getValue, but decimals use the amount precision of the invoice's currencyId, so the
	 * number of displayed digits follows that currency.
	 */
	private <T> String getDecimalValue(JSONObject invoice,String fieldKey,Class<T> clazz){
		String value = "";
		if (BigDecimal.class.equals(clazz)) {
			Long currencyId = BigDecimalUtil.transDecimal(invoice.getString("currencyId")).longValue();
			int precision = CurrencyUtils.getAmtPrecision(currencyId);
			String format = CurrencyUtils.getFormatByPrecision(precision);
			value = DynamicObjectUtil.fieldToString(invoice.getBigDecimal(fieldKey),format);
		} else{
			value = invoice.getString(fieldKey);
		}
		if (FpzsViewFieldEnum.encryptField(fieldKey, Boolean.FALSE)) {
			value = InvoiceConvertService.encrypt(value);
		}
		return value;
	}

	/**
	 * Adds one card row for a grouped invoice in the mixture view: sequence number, type-dependent
	 * visibility, verification text, field groups f_key_n and f_value_n, related-attachment count,
	 * sales list and file buttons. The row's raw viewIndex is stored in serial_no, which
	 * hyperLinkClick reads back.
	 */
	private void showInfo(JSONObject invoice, int index) {
		CardEntry cardEntry = (CardEntry) this.getView().getControl(INVOICE_DETAIL_ENTRYENTITY);
		Long invoiceType = invoice.getLong("invoice_type");
		int row = getModel().createNewEntryRow(INVOICE_DETAIL_ENTRYENTITY);
		String serialNo = invoice.getString("serialNo");
		getModel().setValue("serial_no", invoice.getString("viewIndex"), row);
		getModel().setValue("seqno", Integer.valueOf(index), row);
		String type = invoice.getString("type");
		FpzsViewFieldEnum[] fpzsViewFieldEnums = FpzsViewFieldEnum.getInvoiceViewFields(invoiceType);
		Label label = (Label) this.getControl(TITLE_LABELAP);
		if ("2".equals(type) || "3".equals(type)) {
			getModel().setValue("expense_status", invoice.getString("expenseStatus"), row);
			getModel().setValue("invoice_type", invoiceType, row);
			label.setText(ResManager.loadKDString("发票信息", "FpzsViewInvoicesPlugin_10", "imc-rim-formplugin", new Object[0]));
			// Checked status 1 or 4 hides the unchecked icon, any other status hides the checked
			// icon; here the choice does not depend on the locale.
			if (InputInvoiceTypeEnum.needCheck(invoiceType)) {
				if ("1".equals(invoice.getString("checkStatus"))
						|| "4".equals(invoice.getString("checkStatus"))) {
					// 已查验
					cardEntry.setChildVisible(Boolean.FALSE.booleanValue(), row, new String[] {"uncheck_imageap"});
				} else {
					cardEntry.setChildVisible(Boolean.FALSE.booleanValue(), row, new String[] {"check_imageap"});
				}
			} else {
				cardEntry.setChildVisible(Boolean.FALSE.booleanValue(), row,
						new String[] {"uncheck_imageap", "check_imageap"});
			}
			cardEntry.setChildVisible(Boolean.FALSE.booleanValue(), row, new String[] {"f_attach_category"});
		} else if ("1".equals(type)) {
			cardEntry.setChildVisible(Boolean.FALSE.booleanValue(), row, new String[] {"f_expense_status", "f_invoice_type",
			 "uncheck_imageap", "check_imageap", "f_attach_category"});
			label.setText(ResManager.loadKDString("封面信息", "FpzsViewInvoicesPlugin_11", "imc-rim-formplugin", new Object[0]));
			fpzsViewFieldEnums = FpzsViewFieldEnum.getCoverViewFields();
		} else {
			cardEntry.setChildVisible(Boolean.FALSE.booleanValue(), row, new String[] {"f_expense_status", "f_invoice_type",
			 "uncheck_imageap", "check_imageap"});
			label.setText(ResManager.loadKDString("附件信息", "FpzsViewInvoicesPlugin_12", "imc-rim-formplugin", new Object[0]));
			getModel().setValue("attach_category", invoice.getLong("attachCategory"), row);
			fpzsViewFieldEnums = FpzsViewFieldEnum.getAttachViewFields();
		}
		//展示查验结果
		String pageId = getView().getPageId();
		PageCache cache = new PageCache(pageId);
		if(StringUtils.isEmpty(cache.get("noVerify"))) {
			showVerify(invoice, cardEntry, row);
		}
		if (!ObjectUtils.isEmpty(fpzsViewFieldEnums)) {
			int seq = 1;
			for (FpzsViewFieldEnum fpzsViewFieldEnum : fpzsViewFieldEnums) {
				String fieldName = getFieldName(invoiceType, fpzsViewFieldEnum);

				getModel().setValue("f_key_" + seq, fieldName, row);
				String value = getValue(invoice, fpzsViewFieldEnum.getNumber(), fpzsViewFieldEnum.getClazz());
				getModel().setValue("f_value_" + seq, value, row);
				// With several rows, the seller tax number of the last row shown stays in the
				// cache.
				if(fpzsViewFieldEnum.getNumber().equals("salerTaxNo")){
					getPageCache().put("currentTaxNo",value);
				}
				seq++;
			}
			if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
				// 类型为火车票时，显示业务类型
				String value = MetadataUtil.getComboItemName("rim_inv_train",
						"business_type", invoice.getString("businessType"));
				getModel().setValue("f_key_" + seq, ResManager.loadKDString("业务类型", "FpzsViewInvoicesPlugin_13",
						"imc-rim-formplugin", new Object[0]), row);
				getModel().setValue("f_value_" + seq, value, row);
				seq++;
			}
			// 隐藏多出来的
			for (int i = seq; i < FIELD_FLEX_MAX_INDEX; i++) {
				// Field groups from seq up to 19 are hidden within this row.
				cardEntry.setChildVisible(Boolean.FALSE.booleanValue(), row, new String[] {MIXTURE_FLEX_PERFIX + i});
			}
		}
		// 展示附件数
		JSONArray attachArray = getAttachCacheData(serialNo);
		// The fp_attach_count hyperlink opens these attachments in rim_view_attach.
		if (!CollectionUtils.isEmpty(attachArray)) {
			getModel().setValue("fp_attach_count", String.format(ResManager.loadKDString("关联附件: %s 份",
					"FpzsViewInvoicesPlugin_23", "imc-rim-formplugin", new Object[0]), attachArray.size()), row);
		} else {
			cardEntry.setChildVisible(Boolean.FALSE.booleanValue(), row, new String[] {"f_fp_attach_count"});
			cardEntry.setChildVisible(Boolean.FALSE.booleanValue(), row, new String[] {"fp_attach_count"});
		}

		// 初始化销货清单
		InvoiceSalesListService.getInstance().initShow(serialNo,row,this.getView(),cardEntry);
		String showpdfonly = invoice.getString("showpdfonly");
		// All three file buttons are hidden first, then one is re-shown: generation for a
		// generatable type without an image, the original view for an item with an image outside
		// PDF-only mode, else the snapshot view in PDF-only mode; with none of these, the
		// f_view_original_file field is hidden.
		cardEntry.setChildVisible(false, row, new String[]{CREATE_IMAGE_FILE, VIEW_ORIGINAL_FILE, VIEW_SNAPSHOT_FILE});
		String imgUrl = CommonUtils.getJsonValue(invoice, String.class, true, "snapshotUrl", "downloadUrl", "localUrl", "pdfurl");
		if (InputInvoiceTypeEnum.canGeneratePdf(invoiceType)
				&& StringUtils.isEmpty(imgUrl)) {
			isShowCreateImg(cardEntry, row, CREATE_IMAGE_FILE);
		} else if (StringUtils.isNotEmpty(imgUrl) && !"1".equals(showpdfonly)) {
			isShowCreateImg(cardEntry, row, VIEW_ORIGINAL_FILE);
		} else {
			if ("1".equals(showpdfonly)) {
				cardEntry.setChildVisible(true, row, new String[]{VIEW_SNAPSHOT_FILE});
				cardEntry.setChildVisible(false, row, new String[]{VIEW_ORIGINAL_FILE});
			} else {
				cardEntry.setChildVisible(false, row, new String[]{"f_" + VIEW_ORIGINAL_FILE});
			}
		}
	}


	/**
	 * 展示查验结果
	 * @param invoice
	 * @param cardEntry
	 * @param row
	 */
	private void showVerify(JSONObject invoice, CardEntry cardEntry, int row) {
	// 展示查验结果
		JSONArray verifyArray = invoice.getJSONArray("verifyResult");
		// Builds verification text grouped by config level 0, 1 and 2, each under its own
		// localized heading and with messages numbered from 1. A null cardEntry targets the single
		// form's l_verify_* controls, otherwise the row's labelap_* fields. view_detail is hidden
		// first and shown when a result's name contains 黑名单; in the mixture view each row resets
		// it, so the last row decides.
		this.getView().setVisible(Boolean.FALSE, new String[]{"view_detail"});
		if(!CollectionUtils.isEmpty(verifyArray)) {
			// Wrap width comes from the fpzs_mixture_show_length configuration, with 38 passed as
			// the default.
			int showLength = InvoiceDownloadConstant.getPageSizeFromConfig(38 , "fpzs_mixture_show_length");
			if(cardEntry == null) {
				this.getView().setVisible(Boolean.TRUE, new String[]{"l_verify_flex"});
			}
			// 错误类型 （禁止导入/中度警示/轻度提醒）
			StringBuilder errorFilter = null;
			StringBuilder errorWarn = null;
			StringBuilder errorHint = null;
			// 错误序号
			int errorIndex = 1;
			int warIndex = 1;
			int hintIndex = 1;
			for (int i = 0; i < verifyArray.size(); i++) {
				JSONObject verify = verifyArray.getJSONObject(i);
				String name = verify.getString("name");
				if (StringUtils.isNotEmpty(name) && name.contains("黑名单"))
				this.getView().setVisible(Boolean.TRUE, new String[]{"view_detail"});
				String level = verify.getString("config");
				if("0".equals(level)) {
					errorFilter = (StringBuilder) Optional.ofNullable(errorFilter).orElseGet(() -> new StringBuilder(ResManager.loadKDString("【错误提示（禁止导入）】", "FpzsViewInvoicesPlugin_24", "imc-rim-formplugin", new Object[0])));
					// A newline separates the heading from the first message; later messages
					// already end with one from getVerifyMsg.
					if(errorIndex == 1){
						errorFilter.append('\n');
					}
					String verifyMsg = getVerifyMsg(verify, errorIndex, showLength);
					errorFilter.append(verifyMsg);
					errorIndex ++;
				}else if("1".equals(level)) {
					errorWarn = (StringBuilder) Optional.ofNullable(errorWarn).orElseGet(() -> new StringBuilder(ResManager.loadKDString("【中度警示】", "FpzsViewInvoicesPlugin_25", "imc-rim-formplugin", new Object[0])));
					if(warIndex == 1){
						errorWarn.append('\n');
					}
					String verifyMsg = getVerifyMsg(verify, warIndex, showLength);
					errorWarn.append(verifyMsg);
					warIndex ++;
				}else if("2".equals(level)) {
					errorHint = (StringBuilder) Optional.ofNullable(errorHint).orElseGet(() -> new StringBuilder(ResManager.loadKDString("【轻度提醒】", "FpzsViewInvoicesPlugin_26", "imc-rim-formplugin", new Object[0])));
					if(hintIndex == 1){
						errorHint.append('\n');
					}
					String verifyMsg = getVerifyMsg(verify, hintIndex, showLength);
					errorHint.append(verifyMsg);
					hintIndex ++;
				}
			}
			if(errorFilter != null) {
				if(cardEntry != null) {
					getModel().setValue("labelap_filter", errorFilter.toString(), row);
				}else {
					this.getView().setVisible(Boolean.TRUE, new String[]{"l_verify_filter"});
					getModel().setValue("l_verify_filter",errorFilter.toString());
				}
			}else {
				if(cardEntry != null) {
					cardEntry.setChildVisible(Boolean.FALSE, row, new String[]{"f_verify_filter"});
				}else {
					this.getView().setVisible(Boolean.FALSE, new String[]{"l_verify_filter"});
				}
			}

			if(errorWarn != null) {
				if(cardEntry != null) {
					getModel().setValue("labelap_warn", errorWarn.toString(), row);
				}else {
					this.getView().setVisible(Boolean.TRUE, new String[]{"l_verify_warn"});
					getModel().setValue("l_verify_warn",errorWarn.toString());
				}
			}else {
				if(cardEntry != null) {
					cardEntry.setChildVisible(Boolean.FALSE, row, new String[]{"f_verify_warn"});
				}else {
					this.getView().setVisible(Boolean.FALSE, new String[]{"l_verify_warn"});
				}
			}

			if(errorHint != null) {
				if(cardEntry != null) {
					getModel().setValue("labelap_hint", errorHint.toString(), row);
				}else {
					this.getView().setVisible(Boolean.TRUE, new String[]{"l_verify_hint"});
					getModel().setValue("l_verify_hint",errorHint.toString());
				}
			}else {
				if(cardEntry != null) {
					cardEntry.setChildVisible(Boolean.FALSE, row, new String[]{"f_verify_hint"});
				}else {
					this.getView().setVisible(Boolean.FALSE, new String[]{"l_verify_hint"});
				}
			}
		}else {
			if(cardEntry != null) {
				cardEntry.setChildVisible(Boolean.FALSE, row, new String[]{"f_verify_flex"});
			}else {
				this.getView().setVisible(Boolean.FALSE, new String[]{"l_verify_flex"});
			}
		}
	}

	/**
	 * Prefixes the message with its number and wraps it, e.g. index 2 and msg abc give 2.abc
	 * followed by a newline. Between wrapped pieces a newline and a tab indent the continuation,
	 * unless the piece already holds a newline; the last piece ends with a newline.
	 */
	private String getVerifyMsg(JSONObject verify, int index, int showLength) {
		String msg = verify.getString("msg");
		msg = String.valueOf(index) + '.' + msg;
		StringBuilder msgSb = new StringBuilder();
		List<String> msgs = getStrList(msg, showLength);
		for (int i = 0; i < msgs.size(); i++) {
			msgSb.append(msgs.get(i));
			if(i == msgs.size() - 1) {
				msgSb.append('\n');
			}else {
				if(!msgs.get(i).contains("\n")) {
					msgSb.append('\n').append('\t');
				}
			}
		}
		return msgSb.toString();
	}

	public List<String> getStrList(String inputString, int length) {
		int size = inputString.length() / length;
		if (inputString.length() % length != 0) {
			size += 1;
		}
		List<String> list = new ArrayList<>(size);
		int valueLength = 0;
		int end =0;
		int start = 0;
		String chinese = "[\u0391-\uFFE5]";
		// 获取实际长度
		for (int i = 0; i < inputString.length(); i++) {
			String temp = inputString.substring(i, i + 1);
			if (temp.matches(chinese)) {
				valueLength += 2;
			} else {
				valueLength += 1;
			}
			if(valueLength >= length) {
				end = i+1;
				list.add(substring(inputString , start , end));
				start = end;
				valueLength = 0;
			}
		}
		if(valueLength > 0) {
			// 最后一条
			end = end + valueLength;
			list.add(substring(inputString , start , end));
		}

		return list;
	}


	/**
	 * Cuts text into size pieces of length characters; pieces past the end are empty or null, e.g.
	 * abcde with length 2 and size 4 gives ab, cd, e and null.
	 */
	public List<String> getStrList(String inputString, int length,
	                               int size) {
		List<String> list = new ArrayList<>(size);
		for (int index = 0; index < size; index++) {
			String childStr = substring(inputString, index * length,
					(index + 1) * length);
			list.add(childStr);
		}
		return list;
	}

	/**
	 * Bounded substring: null when f is past the end, the tail when t is past it, e.g.
	 * substring("abc", 1, 9) is bc; f equal to the length gives an empty string.
	 */
	public static String substring(String str, int f, int t) {
		if (f > str.length()) {
			return null;
		}
		if (t > str.length()) {
			return str.substring(f, str.length());
		}
		return str.substring(f, t);
	}

	/**
	 * Returns a freshly parsed copy of the item stored under a raw viewIndex, so changes to it are
	 * kept only when written back, as createImgFile does. A missing cache gives an empty object, a
	 * missing key gives null.
	 */
	private JSONObject getExpenseCacheData(String serialNo) {
		String cache = this.getView().getPageCache().get(INVOICES_CACHE_KEY + this.getView().getPageId());
		if (StringUtils.isNotEmpty(cache)) {
			JSONObject invoiceMap = JSONObject.parseObject(cache);
			return invoiceMap.getJSONObject(serialNo);
		}
		return new JSONObject();
	}

	private JSONArray getAttachCacheData(String serialNo) {
		return getAttachCacheData(serialNo, this.getView().getPageId());
	}

	/**
	 * Looks up attachments grouped by relationId using an invoice's serialNo. No cache gives an
	 * empty array and a serialNo without a group gives null; callers test the result with
	 * CollectionUtils.isEmpty.
	 */
	private JSONArray getAttachCacheData(String serialNo, String pageId) {
		PageCache pageCache = new PageCache(pageId);
		String cache = pageCache.get(INVOICE_ATTACH_CACHE_KEY + pageId);
		if (StringUtils.isNotEmpty(cache)) {
			JSONObject invoiceMap = JSONObject.parseObject(cache);
			return invoiceMap.getJSONArray(serialNo);
		}
		return new JSONArray();
	}

	/**
	 * 生成树
	 *
	 * @param groupMap
	 * @param array
	 * @param menusName
	 * @param isInvoice 是发票还是附件
	 * @param perfix
	 * @param index
	 */
	private void createMenus(Map<String, List<Map<String, String>>> groupMap, JSONArray array, String menusName,
	                         boolean isInvoice, String perfix, int index) {

		// Turns one group's items into descriptor maps for the panel builders and stores them
		// under the group caption. viewIndex gets the tab prefix and bill index, e.g. 1_ + 1001 +
		// abc gives 1_1001abc, while serial_no keeps the possibly comma-joined serialNo. Invoice
		// maps add a count, an amount, a verify flag and a name; other maps add only a name.
		List<Map<String, String>> groupList = new ArrayList<>(4);
		JSONArray verifyArray = null;
		for (int i = 0; i < array.size(); i++) {
			JSONObject invoice = array.getJSONObject(i);
			Map<String, String> map = new HashMap<>(8);
			String serialNo = invoice.getString("viewIndex");
			map.put("viewIndex", perfix + index + serialNo);
			map.put("serial_no", invoice.getString("serialNo"));
			//如果没有预览地址，就使用本地地址
			String snapshotUrl = invoice.getString("snapshotUrl");
			String fileType =  invoice.getString("fileType");
			if (StringUtils.isEmpty(snapshotUrl) && "2".equals(fileType)) {
				snapshotUrl = CommonUtils.getJsonValue(invoice, String.class, true, "localUrl", "downloadUrl");
			}
			String iconUrl = invoice.getString("attachIcon");
			if (StringUtils.isEmpty(iconUrl)) {
				iconUrl = getAttachIconUrl(fileType, snapshotUrl);
			}
			if(!isInvoice && StringUtils.isNotEmpty(iconUrl)){
				//附件替换预览
				snapshotUrl = iconUrl;
			}
			if (StringUtils.isEmpty(snapshotUrl) ) {
				snapshotUrl = invoice.getString("localUrl");
			}
			String type = invoice.getString("type");
			map.put("type", type);
			map.put("picture", snapshotUrl);
			map.put("fileType", fileType);
			String fileName = "";
			if (isInvoice) {
				// count is set by paperInvoiceGroupByLocalUrl; electronic invoices that were never
				// grouped have none and show 1.
				String count = invoice.getString("count");
				if (StringUtils.isEmpty(count)) {
					count = "1";
				}
				map.put("count", String.format(ResManager.loadKDString("共%1$s份",
						"FpzsViewInvoicesPlugin_27", "imc-rim-formplugin", new Object[0]), count));
				map.put("total_amount", invoice.getString("totalAmount"));
				//有验真结果则标记为1
				String verify = "0";
				verifyArray = invoice.getJSONArray("verifyResult");
				if(!CollectionUtils.isEmpty(verifyArray)) {
					verify = "1";
				}
				map.put("verify", verify);
				fileName =  invoice.getString("originalFileName");
				if(StringUtils.isEmpty(fileName)) {
					// Without an original file name, the first non-empty identifier is used:
					// invoice number, electronic ticket number, printing sequence, tax-paid proof,
					// customs declaration, then serialNo.
					String[] s = {"invoiceNo", "electronicTicketNum", "printingSequenceNo",
							"taxPaidProofNo", "customDeclarationNo", "serialNo"};
					fileName = CommonUtils.getJsonValue(invoice, String.class, true, s);
				}
			} else {
				fileName = CommonUtils.getJsonValue(invoice, String.class, true, "coverNo", "originalName", "attachName");
			}
			if(StringUtils.isEmpty(fileName)){
				fileName = "";
			}
			map.put("fileName", fileName);
			groupList.add(map);
		}
		// A second call with the same caption replaces the earlier list; the LinkedHashMap keeps
		// the groups in insertion order.
		groupMap.put(menusName, groupList);
	}

	/**
	 * 获取附件图标
	 *
	 * @param fileType
	 * @return
	 */
	private String getAttachIconUrl(String fileType) {
		// Icon for a file type alone, since an empty snapshot is passed.
		return getAttachIconUrl(fileType, "");
	}

	/**
	 * 获取附件图标
	 *
	 * @param fileType
	 * @return
	 */
	private String getAttachIconUrl(String fileType, String snapshotUrl) {
		// A non-empty snapshot wins over the file-type icon from AttachConstant.
		if (StringUtils.isNotEmpty(snapshotUrl)) {
			return snapshotUrl;
		}
		return AttachConstant.getAttachIconUrl(fileType);
	}

	/**
	 * 创建分组面板
	 *
	 * @param num
	 * @param grouName
	 * @param groupList
	 * @return
	 */
	private FlexPanelAp createGroupPanel(int num, int billIndex, String grouName, List<Map<String, String>> groupList) {

		// Builds one collapsible image-tab group keyed groupflexpanel + bill index + group number.
		// Each item becomes a 196 by 152 clickable row typeflexpanel1_ plus its prefixed
		// viewIndex, holding a sequence label and, in a middle panel, either the thumbnail or,
		// without a picture, a bordered text label; both carry the key typeimage1_ plus that
		// viewIndex, and only one is added.
		FlexPanelAp taxArchivesGroup = new FlexPanelAp();
		taxArchivesGroup.setKey("groupflexpanel" + billIndex + num);
		taxArchivesGroup.setName(new LocaleString(grouName));
		taxArchivesGroup.setCollapsible(true);
		taxArchivesGroup.setDirection("column");
		taxArchivesGroup.setAlignItems("stretch");
		taxArchivesGroup.setGrow(0);
		Style style1 = new Style();
		Border border1 = new Border();
		border1.setTop("1px solid #e2e7ef");
		style1.setBorder(border1);
		Padding padding1 = new Padding();
		padding1.setRight("0px");
		style1.setPadding(padding1);
		Margin margin1 = new Margin();
		margin1.setLeft("-30px");
		style1.setMargin(margin1);
		taxArchivesGroup.setStyle(style1);
		taxArchivesGroup.setOverflow("scroll");
		taxArchivesGroup.setCollapsible(true);
		taxArchivesGroup.setDefaultcollapse(false);
		int index = 1;
		if (!ObjectUtils.isEmpty(groupList)) {
			boolean groupFlexOne = true;
			Style styleLeft = null;
			for (Iterator groupIterator = groupList.iterator(); groupIterator.hasNext();) {
				Map<String, String> pictureRow = (Map) groupIterator.next();
				String typeid = pictureRow.get("viewIndex");
				// The first item of group 1 becomes defaultTypeId; with several bills, the first
				// item of the last bill laid out is the one kept.
				if (groupFlexOne && num == 1) {
					defaultTypeId = typeid;
					groupFlexOne = false;
				}
				String type = pictureRow.get("type");
				String typename = pictureRow.get("typename");
				String count = pictureRow.get("count");
				String total_amount = pictureRow.get("total_amount");
				// Amounts get a yuan sign and BigDecimalUtil.decimalFormat; text that is not a
				// number makes the BigDecimal constructor throw NumberFormatException.
				if(StringUtils.isNotEmpty(total_amount)){
					//线面板金额处理
					total_amount = "¥" + BigDecimalUtil.decimalFormat(new BigDecimal(total_amount));
				}
				String typepicture = pictureRow.get("picture");
				String fileType =  pictureRow.get("fileType");
				String verify = pictureRow.get("verify");
				FlexPanelAp typeFlexAp = new FlexPanelAp();
				typeFlexAp.setKey("typeflexpanel1_" + typeid);
				typeFlexAp.setCollapsible(Boolean.FALSE.booleanValue());
				typeFlexAp.setDirection("row");
				typeFlexAp.setWidth(new LocaleString("196px"));
				typeFlexAp.setHeight(new LocaleString("152px"));
				Style style = new Style();
				Border border = new Border();
				border.setTop("1px solid #e2e7ef");
				style.setBorder(border);
				Padding padding = new Padding();
				padding.setTop("8px");
				padding.setBottom("8px");
				style.setPadding(padding);
				Margin margin = new Margin();
				margin.setLeft("54px");
				style.setMargin(margin);
				typeFlexAp.setStyle(style);
				typeFlexAp.setOverflow("scroll");
				typeFlexAp.setAlignItems("center");
				typeFlexAp.setAlignContent("center");
				typeFlexAp.setWrap(false);
				typeFlexAp.setClickable(true);

				FlexPanelAp typeFlexApLeft = new FlexPanelAp();
				typeFlexApLeft.setKey("typeflexpanel2_" + typeid);
				typeFlexApLeft.setCollapsible(false);
				typeFlexApLeft.setDirection("column");
				typeFlexApLeft.setWidth(new LocaleString("15px"));
				typeFlexApLeft.setOverflow("scroll");
				typeFlexApLeft.setAlignItems("center");
				typeFlexApLeft.setAlignContent("center");
				styleLeft = new Style();
				Margin marginLeft = new Margin();
				marginLeft.setLeft("5px");
				marginLeft.setRight("5px");
				styleLeft.setMargin(marginLeft);

				typeFlexApLeft.setClickable(true);
				typeFlexApLeft.setGrow(0);
				typeFlexApLeft.setShrink(0);

				FlexPanelAp typeFlexApMiddle = new FlexPanelAp();
				typeFlexApMiddle.setKey("typeflexpanel3_" + typeid);
				typeFlexApMiddle.setCollapsible(false);
				typeFlexApMiddle.setDirection("column");
				typeFlexApMiddle.setWidth(new LocaleString("161px"));
				typeFlexApMiddle.setOverflow("scroll");
				typeFlexApMiddle.setAlignItems("center");
				typeFlexApMiddle.setAlignContent("center");
				typeFlexApMiddle.setClickable(true);

				FlexPanelAp typeFlexApError = new FlexPanelAp();
				typeFlexApError.setKey("typeflexpanel5_" + typeid);
				typeFlexApError.setCollapsible(false);
				typeFlexApError.setDirection("column");
				typeFlexApError.setWidth(new LocaleString("28px"));
				typeFlexApError.setHeight(new LocaleString("28px"));
				typeFlexApError.setOverflow("scroll");
				Style style3 = new Style();
				Margin marginlabel3 = new Margin();
				marginlabel3.setTop("5px");
				marginlabel3.setBottom("30px");
				style3.setMargin(marginlabel3);
				typeFlexApError.setStyle(style3);
				typeFlexApError.setClickable(true);


				LabelAp labelApSeq = new LabelAp();
				labelApSeq.setKey("typelabel1_" + typeid);
				labelApSeq.setName(new LocaleString(String.valueOf(index)));
				labelApSeq.setFontSize(12);
				Style styleSeq = new Style();
				Border borderSeq = new Border();
				borderSeq.setLeft("4px");
				styleSeq.setBorder(borderSeq);
				labelApSeq.setStyle(styleSeq);
				labelApSeq.setForeColor("#666666");



				ImageAp imageAp = new ImageAp();
				imageAp.setKey("typeimage1_" + typeid);
				imageAp.setWidth(new LocaleString("161px"));
				imageAp.setHeight(new LocaleString("89.5px"));
				imageAp.setName(new LocaleString(typename));
				imageAp.setImageZoom(true);
				imageAp.setClickable(true);
				// Platform icons are used as image keys directly; other pictures are turned into
				// download URLs first.
				if (AttachConstant.isLocalIcon(typepicture)) {
					imageAp.setImageKey(typepicture);
				} else {
					imageAp.setImageKey(UrlServiceUtils.getDownloadUrl(typepicture));
				}
				LabelAp imageLabel = new LabelAp();
				imageLabel.setKey("typeimage1_" + typeid);
				imageLabel.setName(new LocaleString(typename));
				imageLabel.setFontSize(14);
				imageLabel.setHeight(new LocaleString("100px"));
				imageLabel.setWidth(new LocaleString("100px"));
				imageLabel.setTextAlign("center");
				Style imageStyle = new Style();
				Border imageBorder = new Border();
				imageBorder.setBottom("1px solid #DCDCDC");
				imageBorder.setLeft("1px solid #DCDCDC");
				imageBorder.setRight("1px solid #DCDCDC");
				imageBorder.setTop("1px solid #DCDCDC");
				imageStyle.setBorder(imageBorder);
				imageLabel.setStyle(imageStyle);
				imageLabel.setLabelStyle("2");
				imageLabel.setRadius("0");
				imageLabel.setForeColor("#BEBEBE");
				imageLabel.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiwqAvKiogXG4qIOagt+S+i1xuKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5Vcbiog5b2T5YmN5YWD57Sg55qEY2xhc3NOYW1l5L2/55SoIFwiJFwiIOS7o+abv++8jOS4jeaUr+aMgeiHquWumuS5ieWFg+e0oGNsYXNzTmFtZVxuKiDnm67liY3mj5DkvpvkuInkuKrmoLfmnb/vvIzmiZPlvIDms6jph4rljbPlj6/kvb/nlKhcbiog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S6XG4qIOWmgumcgOS9v+eUqOW5s+WPsOS4u+mimOiJsu+8jOWPr+S7peS9v+eUqCd0aGVtZUNvbG9yJ+adpeS7o+aMh1xuICovXG4vKipcbiog5b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy6Lef6ZqP5Li76aKY6ImyXG4qL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbsKgLyoqXG4qIOS/ruaUueW9k+WJjeWFg+e0oOiDjOaZr+minOiJslxuKi9cbi8qKlxuJCB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG7CoC8qKlxuKiDkv67mlLnlvZPliY3lhYPntKBob3ZlcuaViOaenFxuwqAgKi9cbi8qKlxuJDpob3ZlciB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oOS4umRpduagh+etvuWtkOWFg+e0oFxuKi9cblxuJCA+IHNwYW57XG7CoCAgIHRleHQtb3ZlcmZsb3c6IGVsbGlwc2lzO1xuICAgIHdpZHRoOiAxMDAlO1xuICAgIG92ZXJmbG93OiBoaWRkZW47XG7CoH1cblxuIn0=");

				if (ObjectUtils.isEmpty(typepicture)) {
					typeFlexApMiddle.getItems().add(imageLabel);
				} else {
					typeFlexApMiddle.getItems().add(imageAp);
				}
				typeFlexApLeft.getItems().add(labelApSeq);
				typeFlexAp.getItems().add(typeFlexApLeft);
				typeFlexAp.getItems().add(typeFlexApMiddle);
				index++;

				taxArchivesGroup.getItems().add(typeFlexAp);
			}
		}
		return taxArchivesGroup;
	}

	/**
	 * 创建分组面板
	 *
	 * @param num
	 * @param grouName
	 * @param groupList
	 * @return
	 */
	private FlexPanelAp createListGroupPanel(int num, int billIndex, String grouName, List<Map<String, String>> groupList, String pageId) {

		// One row per item. The name is prefixed with its 1-based position and two &nbsp;
		// entities.
		FlexPanelAp taxArchivesGroup = new FlexPanelAp();
		taxArchivesGroup.setKey("groupflexpanel" + billIndex + num);
		taxArchivesGroup.setName(new LocaleString(grouName));
		taxArchivesGroup.setCollapsible(true);
		taxArchivesGroup.setDirection("column");
		taxArchivesGroup.setAlignItems("stretch");
		taxArchivesGroup.setGrow(0);
		Style style1 = new Style();
		Border border1 = new Border();
		border1.setTop("1px solid #e2e7ef");
		style1.setBorder(border1);
		Padding padding1 = new Padding();
		padding1.setRight("0px");
		style1.setPadding(padding1);
		Margin margin1 = new Margin();
		margin1.setLeft("-30px");
		style1.setMargin(margin1);
		taxArchivesGroup.setStyle(style1);
		taxArchivesGroup.setOverflow("scroll");
		taxArchivesGroup.setCollapsible(true);
		taxArchivesGroup.setDefaultcollapse(false);
		int index = 1;
		if (!ObjectUtils.isEmpty(groupList)) {
			boolean groupFlexOne = true;
			Style styleLeft = null;
			for (Iterator groupIterator = groupList.iterator(); groupIterator.hasNext();) {
				Map<String, String> pictureRow = (Map) groupIterator.next();
				String typeid = pictureRow.get("viewIndex");
				String serialNo = pictureRow.get("serial_no");
				if (groupFlexOne && num == 1) {
					defaultTypeId = typeid;
					groupFlexOne = false;
				}
				String type = pictureRow.get("type");
				String typename = pictureRow.get("typename");
				String count = pictureRow.get("count");
				String fileName = index + "&nbsp;&nbsp;" + pictureRow.get("fileName");
				String typepicture = pictureRow.get("picture");
				String verify = pictureRow.get("verify");
				String typeName = "";
				// Type 2 and 3 invoices get a small type icon; items without one keep an empty
				// image key and an attachment count of 0.
				if ("2".equals(type)) {
					typeName = "/icons/pc/label/fpy_dp.png";
				} else if ("3".equals(type)) {
					typeName = "/icons/pc/label/fpy_zp.png";
				}
				// A grouped entry carries several comma-joined serial numbers; their related
				// attachments are summed, e.g. 2 for the first invoice and 1 for the second show
				// 3.
				List<String> serialNoList = CommonUtils.getMultiValues(serialNo);
				int attachCount = 0;
				if(StringUtils.isNotEmpty(typeName)) {
					for (String serial : serialNoList) {
						// 多发票，需要求和
						JSONArray attachCacheData = getAttachCacheData(serial, pageId);
						attachCount += CollectionUtils.isEmpty(attachCacheData) ? 0 : attachCacheData.size();
					}
				}
				// Each row is a clickable panel typeflexpanel1_ plus the prefixed viewIndex, 196px
				// wide and 50px high, holding a content panel with an upper name line
				// (typeflexpanel4_) and a lower detail line (typeflexpanel5_).
				FlexPanelAp typeFlexAp = new FlexPanelAp();
				typeFlexAp.setKey("typeflexpanel1_" + typeid);
				typeFlexAp.setCollapsible(Boolean.FALSE.booleanValue());
				typeFlexAp.setDirection("row");
				typeFlexAp.setWidth(new LocaleString("196px"));
				typeFlexAp.setHeight(new LocaleString("50px"));
				typeFlexAp.setGrow(0);
				Style style = new Style();
				Border border = new Border();
				border.setTop("1px solid #e2e7ef");
				style.setBorder(border);
				Padding padding = new Padding();
				padding.setTop("8px");
				padding.setBottom("8px");
				style.setPadding(padding);
				Margin margin = new Margin();
				margin.setLeft("54px");
				style.setMargin(margin);
				typeFlexAp.setStyle(style);
				typeFlexAp.setOverflow("scroll");
				typeFlexAp.setAlignItems("center");
				typeFlexAp.setAlignContent("center");
				typeFlexAp.setWrap(false);
				typeFlexAp.setClickable(true);
				typeFlexAp.setGrow(1);
				typeFlexAp.setShrink(0);

				//内容面板
				FlexPanelAp typeFlexApRight = new FlexPanelAp();
				typeFlexApRight.setKey("typeflexpanel3_" + typeid);
				typeFlexApRight.setCollapsible(false);
				typeFlexApRight.setDirection("column");
				typeFlexApRight.setWidth(new LocaleString("100%"));
				typeFlexApRight.setHeight(new LocaleString("100%"));
				typeFlexApRight.setAlignSelf("stretch");
				typeFlexApRight.setOverflow("scroll");
				typeFlexApRight.setAlignItems("center");
				typeFlexApRight.setJustifyContent("center");
				typeFlexApRight.setClickable(true);
				typeFlexApRight.setGrow(1);
				typeFlexApRight.setShrink(0);

				//上面
				FlexPanelAp typeFlexApUp = new FlexPanelAp();
				typeFlexApUp.setKey("typeflexpanel4_" + typeid);
				typeFlexApUp.setCollapsible(false);
				typeFlexApUp.setDirection("row");
				typeFlexApUp.setWidth(new LocaleString("100%"));
				typeFlexApUp.setHeight(new LocaleString("50%"));
				typeFlexApUp.setAlignSelf("stretch");
				typeFlexApUp.setOverflow("scroll");
				typeFlexApUp.setJustifyContent("default");
				typeFlexApUp.setAlignItems("center");
				typeFlexApUp.setGrow(0);
				typeFlexApUp.setShrink(0);
				typeFlexApUp.setClickable(true);

				//下面
				FlexPanelAp typeFlexApDown = new FlexPanelAp();
				typeFlexApDown.setKey("typeflexpanel5_" + typeid);
				typeFlexApDown.setCollapsible(false);
				typeFlexApDown.setDirection("row");
				typeFlexApDown.setWidth(new LocaleString("100%"));
				typeFlexApDown.setHeight(new LocaleString("50%"));
				typeFlexApDown.setOverflow("scroll");
				typeFlexApDown.setJustifyContent("default");
				typeFlexApDown.setAlignItems("center");
				Style style3 = new Style();
				Margin marginlabel3 = new Margin();
				marginlabel3.setLeft("2px");
				style3.setMargin(marginlabel3);
				typeFlexApDown.setStyle(style3);
				typeFlexApDown.setClickable(true);

				//发票明细
				LabelAp labelAp = new LabelAp();
				labelAp.setKey("typelabel6_" + typeid);
				labelAp.setName(new LocaleString(count));
				labelAp.setFontSize(12);
				Style stylelabel = new Style();
				Margin marginlabel = new Margin();
				marginlabel.setTop("4px");
				marginlabel.setLeft("4px");
				stylelabel.setMargin(marginlabel);
				labelAp.setStyle(stylelabel);
				labelAp.setForeColor("#3598FF");
				VectorAp vectorAp = new VectorAp();
				vectorAp.setKey("vectorAp_" + typeid);
				vectorAp.setfontClass("kdfont kdfont-fujian");
				Style vectorStyle = new Style();
				Margin marginvector = new Margin();
				marginvector.setTop("4px");
				marginvector.setLeft("2px");
				marginvector.setRight("4px");
				vectorStyle.setMargin(marginvector);
				vectorAp.setStyle(vectorStyle);
				//图标
				ImageAp imageAp = new ImageAp();
				imageAp.setKey("typeimage2_" + typeid);
				imageAp.setWidth(new LocaleString("24px"));
				imageAp.setHeight(new LocaleString("14px"));
				imageAp.setName(new LocaleString(typename));
				Margin marginlabeImage = new Margin();
				marginlabeImage.setLeft("4px");
				marginlabeImage.setTop("4px");
				Style styleImage = new Style();
				styleImage.setMargin(marginlabeImage);
				imageAp.setStyle(styleImage);
				imageAp.setImageZoom(true);
				imageAp.setClickable(true);
				imageAp.setImageKey(typeName);

				//附件
				LabelAp labelApFj = new LabelAp();
				labelApFj.setKey("typelabelFj_" + typeid);
				labelApFj.setName(new LocaleString(String.valueOf(attachCount)));
				labelApFj.setFontSize(12);
				labelApFj.setStyle(stylelabel);

				labelApFj.setForeColor("#666666");

				//发票名称
				LabelAp labelAp2 = new LabelAp();
				labelAp2.setKey("typelabel7_" + typeid);
				labelAp2.setName(new LocaleString(fileName));
				labelAp2.setFontSize(12);
				labelAp2.setStyle(stylelabel);
				labelAp2.setForeColor("#666666");

				//上面
				typeFlexApUp.getItems().add(labelAp2);

				// Only invoice rows carry a count; they get the detail line with the type icon,
				// the count text and, when attachments exist, the kdfont-fujian icon with their
				// number. Other rows show just the name line.
				if(!StringUtils.isEmpty(count)){
					typeFlexApDown.getItems().add(imageAp);
					typeFlexApDown.getItems().add(labelAp);
					if (attachCount > 0) {
						typeFlexApDown.getItems().add(vectorAp);
						typeFlexApDown.getItems().add(labelApFj);
					}
					typeFlexApRight.getItems().add(typeFlexApUp);
					typeFlexApRight.getItems().add(typeFlexApDown);
				}else{
					typeFlexApRight.getItems().add(typeFlexApUp);
				}
				typeFlexAp.getItems().add(typeFlexApRight);
				index++;

				taxArchivesGroup.getItems().add(typeFlexAp);
			}
		}
		return taxArchivesGroup;
	}


	/**
	 * Supplies run-time controls for generated keys so their clicks reach click: a key containing
	 * typeflexpanel or groupflexpanel becomes a Container, typeimage an Image, typelabel a Label,
	 * tested in that order. Other keys are left unchanged.
	 */
	public void onGetControl(OnGetControlArgs e) {
		String key = e.getKey();
		if (key.contains("typeflexpanel")) {
			Container container = new Container();
			container.setKey(key);
			container.setView(this.getView());
			container.addClickListener(this);
			e.setControl(container);
		} else if (key.contains("typeimage")) {
			Image image = new Image();
			image.setKey(key);
			image.setView(this.getView());
			image.addClickListener(this);
			e.setControl(image);
		} else if (key.contains("typelabel")) {
			Label label = new Label();
			label.setKey(key);
			label.setView(this.getView());
			label.addClickListener(this);
			e.setControl(label);
		} else if (key.contains("groupflexpanel")) {
			Container container = new Container();
			container.setKey(key);
			container.setView(this.getView());
			container.addClickListener(this);
			e.setControl(container);
		}
	}

	/**
	 * Highlights the chosen row with a 1px outline, a 4px left border and a #f5f5f5 background,
	 * and remembers its key per tab under selectpanel plus prefix, e.g. selectpanel1_ for the
	 * image tab. The key highlighted before in that tab is restored first, unless it is the same
	 * key. An empty viewIndex does nothing.
	 */
	private void setImageStyle(String typeId, String perfix, String index) {
		if (StringUtils.isEmpty(typeId)) {
			return;
		}
		String typeFlexPanelKey = "typeflexpanel1_" + perfix + index + typeId;
		String cacheKey = "selectpanel" + perfix;
		String oldPanel = this.getPageCache().get(cacheKey);
		if (!typeFlexPanelKey.equals(oldPanel) && StringUtils.isNotEmpty(oldPanel)) {
			restoreImageStyle(oldPanel);
		}
		this.getPageCache().put(cacheKey, typeFlexPanelKey);
		Map<String, Object> colorMap = new HashMap<>();
		String linestyle = "1px_solid_#3761ca";
		colorMap.put("followTheme", Boolean.TRUE);
		Map<String, Object> style = new HashMap<>();
		Map<String, Object> border = new HashMap<>();
		border.put("t", linestyle);
		border.put("l", "4px_solid_#5582F3");
		border.put("r", linestyle);
		border.put("b", linestyle);
		colorMap.put("bc", "#f5f5f5");
		style.put("b", border);
		colorMap.put("s", style);
		this.getView().updateControlMetadata(typeFlexPanelKey, colorMap);
	}

	/**
	 * 恢复图片样式
	 *
	 * @param key
	 */
	private void restoreImageStyle(String key) {
		// Puts back the default look of a row: a top border only and a white background.
		if (!ObjectUtils.isEmpty(key)) {
			Map<String, Object> colorMap = new HashMap<>();
			String linestyle = "";
			colorMap.put("followTheme", Boolean.TRUE);
			Map<String, Object> style = new HashMap<>();
			Map<String, Object> border = new HashMap<>();
			border.put("t", "1px_solid_#e2e7ef");
			border.put("l", linestyle);
			border.put("r", linestyle);
			border.put("b", linestyle);
			style.put("b", border);
			colorMap.put("bc", "#fff");
			colorMap.put("s", style);
			this.getView().updateControlMetadata(key, colorMap);
		}
	}

	/**
	 * 重新分组 图片另外展示
	 *
	 * @param array
	 * @return
	 */
	private JSONArray paperInvoiceGroupByLocalUrl(JSONArray array) {
		// Works on a copy made by re-parsing the array, so the caller's array and the cached raw
		// items keep their own viewIndex values. Items sharing a non-empty snapshotUrl merge into
		// the first of them: amounts summed, viewIndex and serialNo comma-joined, count set. E.g.
		// a, b and c on one image plus d alone give one entry with count 3 and viewIndex like
		// a,b,c, plus d with count 1. The joined order follows a HashSet, not the input.
		List<JSONObject> list = JSONArray.parseArray(array.toJSONString(), JSONObject.class);
		// 根据图片地址分组 即图片相同的分为一组 合并金额
		Map<String, List<JSONObject>> userGroupMap = list.stream()
				.filter(s -> StringUtils.isNotEmpty(s.getString("snapshotUrl")))
				.collect(Collectors.groupingBy(s -> s.getString("snapshotUrl")));
		Iterator<JSONObject> iterator = list.iterator();
		Set<String> deleteIds = new HashSet<>();
		while (iterator.hasNext()) {
			JSONObject json = iterator.next();
			int count = 0;
			BigDecimal totalAmount = BigDecimal.ZERO;
			Set<String> ids = new HashSet<>();
			Set<String> serialNos = new HashSet<>();
			List<JSONObject> groupList = userGroupMap.get(json.getString("snapshotUrl"));
			// Later members of a merged group land here because their viewIndex is already in
			// deleteIds; they are removed below, while the carrier survives because its viewIndex
			// is now the joined text.
			if (CollectionUtils.isEmpty(groupList) || groupList.size() <= 1 ||
					deleteIds.contains(json.getString("viewIndex"))) {
				count = 1;
			}else{
				for (JSONObject object : groupList) {
					serialNos.add(object.getString("serialNo"));
					ids.add(object.getString("viewIndex"));
					count++;
					totalAmount = totalAmount.add(object.getBigDecimal("totalAmount"));
				}
				json.put("totalAmount", totalAmount);
				json.put("viewIndex", String.join(",", ids));
				json.put("serialNo", String.join(",", serialNos));
				deleteIds.addAll(ids);
			}
			json.put("count", count);
		}
		list.removeIf(s -> deleteIds.contains(s.getString("viewIndex")));
		return JSONArray.parseArray(SerializationUtils.toJsonString(list));
	}

	/**
	 * 根据附件的关联流水号分组
	 *
	 * @param attachArray
	 */
	private void attachGroupFpSerialNo(JSONArray attachArray, String pageId) {
		// Adds to any grouping written for an earlier bill. Nothing is written when no attachment
		// has a relationId.
		List<JSONObject> list = JSONArray.parseArray(attachArray.toJSONString(), JSONObject.class);
		// 根据关联流水号分组
		Map<String, List<JSONObject>> attachGroupMap =
				list.stream()
						.filter(s -> StringUtils.isNotEmpty(s.getString("relationId")))
						.collect(Collectors.groupingBy(s -> s.getString("relationId")));
		if (!CollectionUtils.isEmpty(attachGroupMap)) {
			PageCache pageCache = new PageCache(pageId);
			String cache = pageCache.get(INVOICE_ATTACH_CACHE_KEY + pageId);
			JSONObject groups = StringUtils.isEmpty(cache) ? new JSONObject() : JSONObject.parseObject(cache);
			// Groups for the same relationId coming from different bills are concatenated by
			// addLists.
			addLists(groups, JSONObject.parseObject(SerializationUtils.toJsonString(attachGroupMap)));
			pageCache.put(INVOICE_ATTACH_CACHE_KEY + pageId, SerializationUtils.toJsonString(groups));
		}
	}

	/**
	 * Handles links inside the mixture card rows. The row's serial_no field holds the raw
	 * viewIndex, from which the invoice's serialNo is read. The attachment count opens
	 * rim_view_attach modally; the sales-list and image toggles switch the clicked row and
	 * re-initialise the other rows' sales lists; generation, the original and snapshot views and
	 * download act as on the single form.
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

		String fieldName = hyperLinkClickEvent.getFieldName();
		int index = hyperLinkClickEvent.getRowIndex();
		DynamicObject rowEntity = getModel().getEntryRowEntity(INVOICE_DETAIL_ENTRYENTITY, index);
		CardEntry cardEntry = (CardEntry) this.getView().getControl(INVOICE_DETAIL_ENTRYENTITY);
		String viewIndex = rowEntity.getString("serial_no");
		JSONObject invoice = getExpenseCacheData(viewIndex);
		String serialNo = invoice.getString("serialNo");
		if ("fp_attach_count".equals(fieldName)) {
			JSONArray attachArray = getAttachCacheData(serialNo);
			if (CollectionUtils.isEmpty(attachArray)) {
				return;
			}
			FormShowParameter showParameter = new FormShowParameter();
			Map<String, Object> customParams = new HashMap<>(8);
			customParams.put("attachArray", attachArray);
			showParameter.setCustomParams(customParams);
			showParameter.setFormId("rim_view_attach");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);

			CloseCallBack closeCallBack = new CloseCallBack(this, "actionid");
			showParameter.setCloseCallBack(closeCallBack);
			getView().showForm(showParameter);
		} else if (StringUtils.equals("show_saleslist", fieldName) || StringUtils.equals("show_image", fieldName)) {
			InvoiceSalesListService.clickChange(fieldName,index,cardEntry,getView());
			InvoiceSalesListService.getInstance().initSaleslist(serialNo,this.getView());

			// 对所有条目列表进行列表输出
			int size = getModel().getEntryRowCount(INVOICE_DETAIL_ENTRYENTITY);
			for(int i = 0;i < size;i++){
				if(index != i){
					String serialNoOther = getExpenseCacheData((String)getModel().getValue("serial_no",i)).getString("serialNo");
					InvoiceSalesListService.getInstance().initShow(serialNoOther,i,this.getView(),cardEntry);
				}
			}

		} else if (CREATE_IMAGE_FILE.equals(fieldName)) {
			createImgFile(index, cardEntry, viewIndex);
		} else if(VIEW_ORIGINAL_FILE.equals(fieldName) || VIEW_SNAPSHOT_FILE.equals(fieldName)) {
			List<Map<String, Object>> urlList = new ArrayList<>(8);
			Map<String, Object> urlMap = null;
			//	展示图片
			InvoiceSalesListService.clickChange("show_image", index, cardEntry, getView());
			// The clicked row has switched to its image; then every row's view buttons are toggled
			// and all rows' previews are sent together, using the last row's display flag.
			DynamicObjectCollection entryEntity = getModel().getEntryEntity(INVOICE_DETAIL_ENTRYENTITY);
			String serialNo1 = null;
			JSONObject invoice1 = null;
			String showPdf = DISPLAY_FLAG_MARKIMAGE;
			for (int i = 0; i < entryEntity.size(); i++) {
				//兜底处理
				isShowSnapshotImg(cardEntry, i, fieldName);
				DynamicObject dynamicObject = entryEntity.get(i);
				serialNo1 = dynamicObject.getString("serial_no");
				invoice1 = getExpenseCacheData(serialNo1);
				urlMap = new HashMap<>();
				showPdf = setValueToUrlMap(urlMap, invoice1, fieldName);
				urlList.add(urlMap);
			}
			String perfix = PERFIX_IMAGE;
			showImg(urlList, perfix, showPdf);
		} else if (DOWNLOAD_INVOICE_MULFILE.equals(fieldName)) {
			downloadInvoiceFile(serialNo);
		}
	}


	/**
	 * Runs FileGenerateTask synchronously for the item's serialNo. On success the returned URLs
	 * and file type are copied into the item, its preview is shown with an empty prefix, the item
	 * is written back into the viewdata cache, and the create button gives way to the
	 * original-file button. On failure the task's description is shown in a tip.
	 */
	private void createImgFile(int index, CardEntry cardEntry, String viewIndex) {
		JSONObject invoice = getExpenseCacheData(viewIndex);

		String serialNo = invoice.getString("serialNo");
		// 触发图片合成接口
		FileGenerateTask fileGenerateTask = new FileGenerateTask(RequestContext.get(), serialNo, invoice);
		JSONObject result = fileGenerateTask.call();
		if (ResultContant.isSuccess(result)) {

			JSONObject data = result.getJSONObject("data");
			String snapshotUrl = data.getString("snapshotUrl");

			//更新invoice对象并更新缓存
			invoice.put("snapshotUrl", snapshotUrl);
			invoice.put("localUrl", data.getString("localUrl"));
			invoice.put("pdfUrl", data.getString("pdfUrl"));
			invoice.put("kdcloudUrl", data.getString("kdcloudUrl"));
			invoice.put("downloadUrl", data.getString("downloadUrl"));
			invoice.put("fileType", data.getString("fileType"));
			//展示图片
			List<Map<String, Object>> urlList = new ArrayList<>(8);
			Map<String, Object> urlMap = new HashMap<>();
			String showPdf = setValueToUrlMap(urlMap, invoice, null);
			urlList.add(urlMap);
			showImg(urlList, "", showPdf);
			// The write-back happens only when the cache exists; the value stored under the
			// viewIndex is the item's JSON text.
			String cache = this.getView().getPageCache().get(INVOICES_CACHE_KEY + this.getView().getPageId());
			if (StringUtils.isNotEmpty(cache)) {
				JSONObject invoiceMap = JSONObject.parseObject(cache);
				invoiceMap.put(viewIndex, invoice.toJSONString());
				this.getView().getPageCache().put(INVOICES_CACHE_KEY + this.getView().getPageId(), SerializationUtils.toJsonString(invoiceMap));
			}
			isShowCreateImg(cardEntry, index, VIEW_ORIGINAL_FILE);
		} else {
			this.getView().showTipNotification(String.format(ResManager.loadKDString("生成底账图片失败：%1$s。", "FpzsViewInvoicesPlugin_28",
					"imc-rim-formplugin", new Object[0]), result.get("description")));
		}
	}

	/**
	 * After viewing the original, an op containing view_original_file, the snapshot button
	 * replaces the original-file button; any other op, null included, shows the original-file
	 * button. A null cardEntry targets the single form's _v buttons.
	 */
	private void isShowSnapshotImg(CardEntry cardEntry, int index, String opName) {
		boolean value = StringUtils.contains(opName, VIEW_ORIGINAL_FILE);
		if(cardEntry != null) {
			cardEntry.setChildVisible(value, index, new String[]{VIEW_SNAPSHOT_FILE});
			cardEntry.setChildVisible(!value, index, new String[]{VIEW_ORIGINAL_FILE});
		}else {
			this.getView().setVisible(value, new String[]{VIEW_SNAPSHOT_FILE_V});
			this.getView().setVisible(!value, new String[]{VIEW_ORIGINAL_FILE_V});
		}
	}

	/**
	 * An op containing create_image_file shows the create button and hides both view buttons; any
	 * other op hides the create button and shows the original-file button.
	 */
	private void isShowCreateImg(CardEntry cardEntry, int index, String opName) {
		boolean value = StringUtils.contains(opName, CREATE_IMAGE_FILE);
		if(cardEntry != null) {
			cardEntry.setChildVisible(value, index, new String[]{CREATE_IMAGE_FILE});
			cardEntry.setChildVisible(!value, index, new String[]{VIEW_ORIGINAL_FILE});
		}else {
			this.getView().setVisible(value, new String[]{CREATE_IMAGE_FILE_V});
			this.getView().setVisible(!value, new String[]{VIEW_ORIGINAL_FILE_V});
		}
		if(value) {
			if(cardEntry != null) {
				cardEntry.setChildVisible(!value, index, new String[]{VIEW_SNAPSHOT_FILE});
			}else {
				this.getView().setVisible(!value, new String[]{VIEW_SNAPSHOT_FILE_V});
			}
		}
	}


	/**
	 * A row click in the related-attachment grid previews that attachment as its original file;
	 * attach_serial_no holds its viewIndex.
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		Control control  = (Control)evt.getSource();
		String key = control.getKey();
		int row = evt.getRow();
		if (ATTACH_ENTRYENTITY.equals(key)) {
			String serialNo = (String)getModel().getValue("attach_serial_no",row);
			showSingleImg(VIEW_ORIGINAL_FILE_V,serialNo);
		}
	}
}
