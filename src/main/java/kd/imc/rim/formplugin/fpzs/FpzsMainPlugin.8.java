package kd.imc.rim.formplugin.fpzs;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask;
import kd.imc.rim.common.invoice.verify.VerifyStatisticsService;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.multitenant.service.AbstractFpzsPluginService;
import kd.imc.rim.common.service.DialogService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.RimConfigUtils;
import org.apache.commons.lang3.StringUtils;

public class FpzsMainPlugin extends LicenseFormPlugin implements RowClickEventListener, UploadListener, TabSelectListener {
	private static Log logger = LogFactory.getLog(FpzsMainPlugin.class);

	private void scannerProcess(String type) {
		String pageId = this.getView().getPageId();
		String batchInitNos = this.getView().getPageId() + "scannerProcessBatchInitCount";
		logger.info("scannerProcess-{}-{} coming", pageId, type);
		DLock lock = DLock.create("scannerProcess" + pageId, ResManager.loadKDString("刷新卡片锁", "FpzsMainPlugin_153", "imc-rim-formplugin", new Object[0]));
		Throwable e = null;
		try {
			int times = 0;
			String dialogId = "scanner";
			// At most 30 attempts of up to 500 ms each, so roughly 15 seconds of waiting. Setting
			// times to 100 after the lock is taken ends the loop, so each call does at most one
			// processing pass. If the lock is never taken, nothing is refreshed.
			while (times < 30) {
				++times;
				if (lock.tryLock(500L)) {
					times = 100;
					JSONObject result = RecognitionCheckTask.queryCacheFile(pageId);
					logger.info("scannerProcess-{}:{}", pageId, result);
					try {
						CustomControl customcontrol = this.getControl("progressBar_customcontrol");
						DialogService service = new DialogService(customcontrol);
						Set<String> urlSet = result.keySet();
						Iterator<String> it = urlSet.iterator();
						int waiting = 0;
						int fail = 0;
						while (it.hasNext()) {
							String status;
							String url = it.next();
							if ("waiting".equals(status = result.getString(url))) {
								++waiting;
								continue;
							}
							if (!"fail".equals(status)) continue;
							++fail;
						}
						int total = result.size();
						logger.info("scannerProcess-{} waiting:{},fail:{},total:{}", pageId, waiting, fail, total);
						// The upload is finished only for a "dialog" call with nothing still
						// waiting. Every other case falls through to the progress text below.
						if ("dialog".equals(type) && (total == 0 || waiting == 0)) {
							if (total > 0) {
								// The recognition status cache is cleared only when it held
								// entries, so a later call starts from an empty status set.
								RecognitionCheckTask.clearCacheFile(pageId);
							}
							if (fail > 0) {
								String url;
								String status;
								Set<String> urlSet2 = result.keySet();
								Iterator<String> it2 = urlSet2.iterator();
								JSONArray retryArray = new JSONArray();
								while (it2.hasNext()) {
									if (!"fail".equals(status = result.getString(url = it2.next()))) continue;
									JSONObject retry = new JSONObject();
									retry.put("fileUrl", url);
									// 47 is the character '/', so the file name is the part after
									// the last slash. A URL with no slash gives index -1 and keeps
									// the whole URL.
									retry.put("fileName", url.substring(url.lastIndexOf(47) + 1, url.length()));
									// The cause cache is read again for each failed URL. A missing
									// or empty cause falls back to the generic failure text.
									JSONObject cause = RecognitionCheckTask.queryCacheCause(pageId);
									if (cause != null && StringUtils.isNotEmpty(cause.getString(url))) {
										retry.put("failDescription", cause.getString(url));
									} else {
										retry.put("failDescription", ResManager.loadKDString("处理失败", "FpzsMainPlugin_154", "imc-rim-formplugin", new Object[0]));
									}
									retryArray.add(retry);
								}
								if (!retryArray.isEmpty()) {
									Map<String, Object> customParams = new HashMap<>(4);
									customParams.put("retryArray", retryArray);
									JSONObject businessParam = FpzsMainService.getBusinessParam(pageId, CollectTypeEnum.PC_UPLOAD.getCode());
									customParams.put("businessParam", businessParam);
									FormShowParameter showParameter = this.newPage("rim_inv_recognition_retry", customParams, "retryCallback");
									showParameter.setCaption(ResManager.loadKDString("识别失败重试列表", "FpzsMainPlugin_155", "imc-rim-formplugin", new Object[0]));
									this.getView().showForm(showParameter);
								}
							}
							FpzsMainService.getListCache(this.getView().getPageId());
							service.hide();
							String repeatFlag = this.getView().getPageId() + "scannerProcessRepeat";
							String scannerProcessRepeat = CacheHelper.get(repeatFlag);
							String repeatNos = this.getView().getPageId() + "scannerProcessRepeatNos";
							String scannerProcessRepeatNos = CacheHelper.get(repeatNos);
							if (StringUtils.isNotEmpty(scannerProcessRepeat) && "true".equals(scannerProcessRepeat) && StringUtils.isNotEmpty(scannerProcessRepeatNos)) {
								// Empty segments from stray separators are dropped before
								// de-duplication. For example, ";A;;B;A" becomes "A;B;A" and then
								// "A;B".
								String repeatNumbers = Arrays.stream(scannerProcessRepeatNos.split(";")).filter(s -> !s.isEmpty()).collect(Collectors.joining(";"));
								List<String> repeatList = Arrays.asList(repeatNumbers.split(";"));
								logger.info("重复上传缓存为：{}", scannerProcessRepeatNos);
								logger.info("重复上传文件号码为：{}", repeatNumbers);
								repeatList.size();
								String uniqueString = repeatList.stream().distinct().collect(Collectors.joining(";"));
								logger.info("去重后重复上传文件号码为：{}", String.join(";", uniqueString));
								if (total > 0) {
									int totalCount = this.calculationNowImportSum();
									logger.info("总共发票数为{}", totalCount);
									this.getView().showSuccessNotification(String.format(ResManager.loadKDString("共上传文件%1$s份，其中发票【%2$s】多次上传，去重后当前发票列表共%3$s张", "FpzsMainPlugin_170", "imc-rim-formplugin", new Object[0]), total, uniqueString, totalCount), Integer.valueOf(10000));
								}
								// The repeat flags and the batch counter are removed only on this
								// branch, so the duplicate notice is shown once per batch.
								CacheHelper.remove(repeatFlag);
								CacheHelper.remove(repeatNos);
								CacheHelper.remove(batchInitNos);
							} else if (total > 0 && fail > 0) {
								this.getView().showTipNotification(String.format(ResManager.loadKDString("上传文件%1$s个，处理失败%2$s个。", "FpzsMainPlugin_106", "imc-rim-formplugin", new Object[0]), total, fail), Integer.valueOf(10000));
							} else if (total > 0) {
								this.getView().showSuccessNotification(String.format(ResManager.loadKDString("上传文件%1$s个，处理成功%2$s个。", "FpzsMainPlugin_107", "imc-rim-formplugin", new Object[0]), total, total), Integer.valueOf(10000));
							}
						} else {
							// Processed count is total minus waiting. For example, total 10 with
							// waiting 3 shows "3 remaining" and "7/10 in progress".
							String[] content = new String[]{String.format(ResManager.loadKDString("待处理文件剩余%1$s个。", "FpzsMainPlugin_156", "imc-rim-formplugin", new Object[0]), waiting), String.format(ResManager.loadKDString("“%1$s/%2$s”正在处理中。", "FpzsMainPlugin_157", "imc-rim-formplugin", new Object[0]), total - waiting, total)};
							service.show(dialogId, content, 1000);
						}
						JSONObject data = FpzsMainService.getInvoiceDataCache(pageId);
						FpzsMainService.updateInvoiceGrid(this, data);
						this.updateInvoiceCard(data);
						// Maps attachment id to the invoice serial number. If two invoices list
						// the same attachment id, the later one wins.
						Map<String, String> attIdSerialMap = Maps.newLinkedHashMap();
						JSONObject invoiceInfo;
						List<Map<String, Object>> attachList;
						for (Map.Entry<String, Object> entry : data.entrySet()) {
							invoiceInfo = (JSONObject) entry.getValue();
							attachList = (List<Map<String, Object>>) invoiceInfo.get("attachList");
							if (attachList == null || attachList.size() == 0) continue;
							for (Map<String, Object> attachInfo : attachList) {
								String id = (String) attachInfo.get("id");
								attIdSerialMap.put(id, invoiceInfo.getString("serialNo"));
							}
						}
						JSONArray attachCache = FpzsMainService.getAttachDataCache(pageId);
						// Both attachment entries are cleared and rebuilt only when the cache has
						// data. An empty cache leaves the existing rows untouched.
						if (attachCache.size() != 0) {
							this.getModel().deleteEntryData("attach_grid_entry");
							this.getModel().deleteEntryData("attach_card_entry");
							for (Object attach : attachCache) {
								JSONObject attachJson = (JSONObject) attach;
								String id = attachJson.getString("id");
								this.handleAttachCategory(attachJson);
								for (Map.Entry<String, String> entry : attIdSerialMap.entrySet()) {
									if (!id.equals(entry.getKey())) continue;
									attachJson.put("serial_no", entry.getValue());
								}
								// Grid and card rows are created together in cache order, so row i
								// of each entry describes the same attachment.
								int row = this.getModel().createNewEntryRow("attach_grid_entry");
								this.setAttachGridValue(attachJson, row);
								int attachGridIndex = this.getModel().createNewEntryRow("attach_card_entry");
								this.setAttachCardValue(attachJson, attachGridIndex);
							}
						}
						this.showFlex();
					}
					catch (Exception e2) {
						// Failures are logged and swallowed. The finally block still shows any
						// stored import failures and releases the lock.
						logger.info("scannerProcess 跳过..{}-{}", pageId, e2);
					}
					finally {
						// The failure list is shown once and then removed from the cache, so the
						// next pass does not reopen it.
						String failResultDataStr = CacheHelper.get(this.getView().getPageId().concat("failResult"));
						if (StringUtils.isNotBlank(failResultDataStr)) {
							FormShowParameter failedListForm = new FormShowParameter();
							failedListForm.setFormId("rim_inv_import_fail");
							FpzsAnonymousUserService.addEventCode(failedListForm, this.getView().getPageId());
							failedListForm.setCustomParam("invoiceFailedList", failResultDataStr);
							failedListForm.getOpenStyle().setShowType(ShowType.Modal);
							this.getView().showForm(failedListForm);
							CacheHelper.remove(this.getView().getPageId().concat("failResult"));
						}
						lock.unlock();
					}
				}
			}
		}
		catch (Throwable e1) {
			// The close calls below follow the try-with-resources pattern. A failure in close is
			// attached to the original error as suppressed rather than replacing it.
			e = e1;
			throw e1;
		}
		finally {
			if (lock != null) {
				if (e != null) {
					try {
						lock.close();
					}
					catch (Throwable throwable) {
						e.addSuppressed(throwable);
					}
				} else {
					lock.close();
				}
			}
		}
	}

	private void showBillDataProcess() {
		String pageId = this.getView().getPageId();
		logger.info("showBillDataProcess-{}-{} coming", pageId);
		DLock lock = DLock.create("showBillDataProcess" + pageId, "showBillDataProcess");
		Throwable e = null;
		try {
			int times = 0;
			String dialogId = "showBillData";
			// 最大等待锁次数
			while (times < 30) {
				++times;
				// Same single-pass lock pattern as scannerProcess: up to 30 tries of 500 ms, and
				// times = 100 stops further passes.
				if (lock.tryLock(500L)) {
					times = 100;
					try {
						// 单次加载的数据量
						int handleSize = RimConfigUtils.getPageSizeFromConfig(100, "rim_fpzs", "his_handle_size");
						CustomControl customcontrol = this.getControl("progressBar_customcontrol");
						DialogService service = new DialogService(customcontrol);
						List<Long> invoiceIds = new ArrayList<>(8);
						List<String> invoiceIdStrs = FpzsMainService.getListCacheByDb(pageId, "3", handleSize);
						if (!CollectionUtils.isEmpty(invoiceIdStrs)) {
							for (String invoiceIdStr : invoiceIdStrs) {
								List<Long> longs = JSONArray.parseArray(invoiceIdStr, Long.class);
								invoiceIds.addAll(longs);
							}
						}
						if (!CollectionUtils.isEmpty(invoiceIds)) {
							this.showSelectInvoice(invoiceIds, null, null);
						}
						List<Long> attachIds = new ArrayList<>(8);
						// 发票数量未达到单次加载量时，继续加载附件
						if (invoiceIds.size() < handleSize) {
							List<String> attachIdStrs = FpzsMainService.getListCacheByDb(pageId, "4", handleSize);
							if (!CollectionUtils.isEmpty(attachIdStrs)) {
								for (String attachIdStr : attachIdStrs) {
									List<Long> longs = JSONArray.parseArray(attachIdStr, Long.class);
									attachIds.addAll(longs);
								}
							}
							if (!CollectionUtils.isEmpty(attachIds)) {
								this.updateAttachList(attachIds);
								int attachCount = this.getModel().getEntryRowCount("attach_grid_entry");
								this.showAttachFlex(attachCount);
							}
						}
						// A full batch of either kind means more ids may remain in the cache, so
						// the "loading" dialog stays open. A short batch hides it.
						if (invoiceIds.size() >= handleSize || attachIds.size() >= handleSize) {
							String[] content = new String[]{ResManager.loadKDString("数据加载中", "FpzsMainPlugin_167", "imc-rim-formplugin", new Object[0])};
							service.show("showBillData", content, 1000);
						} else {
							service.hide();
						}
						this.showFlex();
					}
					catch (Exception e2) {
						// Any failure is logged without detail, and the lock is still released.
						logger.info("showBillDataProcess 跳过..");
					} finally {
						lock.unlock();
					}
				}
			}
		}
		catch (Throwable e1) {
			e = e1;
			throw e1;
		}
		finally {
			if (lock != null) {
				if (e != null) {
					try {
						lock.close();
					}
					catch (Throwable throwable) {
						e.addSuppressed(throwable);
					}
				} else {
					lock.close();
				}
			}
		}
	}

	/**
	 * 设置附件卡片界面
	 */
	private void setAttachCardValue(JSONObject attachJson, int attachGridIndex) {
		String simplify_name = attachJson.getString("simplify_name");
		if (StringUtils.isEmpty(simplify_name)) {
			// When the cached attachment has no short name, it is read from the attachment type
			// record whose id is attach_category.
			DynamicObject attachTypeObj = BusinessDataServiceHelper.loadSingle(attachJson.getLong("attach_category"), "bdm_attach_type");
			simplify_name = attachTypeObj.getString("simplify_name");
		}
		this.getModel().setValue("attach_category", simplify_name, attachGridIndex);
		this.getModel().setValue("attach_name_grid", attachJson.get("attach_name"), attachGridIndex);
		String attachType = attachJson.getString("attach_type");
		String iconUrl = attachJson.getString("icon_url");
		String attachUrl = attachJson.getString("attach_url");
		String imageUrl = this.getAttachSnapshotUrl(attachType, iconUrl, attachUrl);
		this.getModel().setValue("attach_image_grid", imageUrl, attachGridIndex);
	}

	/**
	 * 设置附件列表界面
	 */
	private void setAttachGridValue(JSONObject attachJson, int row) {
		this.getModel().setValue("attachid", attachJson.get("id"), row);
		this.getModel().setValue("attach_category_grid", attachJson.get("attach_category"), row);
		this.getModel().setValue("attach_name", attachJson.get("attach_name"), row);
		this.getModel().setValue("serial_no3", attachJson.get("serial_no"), row);
		this.getModel().setValue("attach_type", attachJson.get("attach_type"), row);
		this.getModel().setValue("upload_date", attachJson.getDate("create_time"), row);
		this.getModel().setValue("attach_remark", attachJson.get("remark"), row);
		this.getModel().setValue("attach_path", attachJson.get("attach_url"), row);
		this.getModel().setValue("file_extension", attachJson.get("file_extension"), row);
		this.getModel().setValue("attach_no", attachJson.get("attach_no"), row);
	}

	private void saveInvoiceDataCache(String cache) {
		FpzsMainService.setInvoiceDataCache(this.getView().getPageId(), cache);
	}

	private void progressBarVisible(boolean visibleFlag, String[] descriptionArray) {
		CustomControl customcontrol = this.getControl("progressBar_customcontrol");
		DialogService service = new DialogService(customcontrol);
		if (visibleFlag) {
			if (null != descriptionArray) {
				// Every progress dialog here uses the id "1". Without descriptions, a generic "in
				// progress" line is shown.
				service.show("1", descriptionArray, 1000);
			} else {
				service.show("1", new String[]{ResManager.loadKDString("进行中", "FpzsMainPlugin_158", "imc-rim-formplugin", new Object[0])}, 1000);
			}
		} else {
			service.hide();
		}
	}

	private FormShowParameter newPage(String formId, Map<String, Object> customParams, String callBackId) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setShowTitle(true);
		// The page's event code is added into customParams itself before they are set on the form.
		FpzsAnonymousUserService.addEventCode(customParams, this.getView().getPageId());
		showParameter.setCustomParams(customParams);
		showParameter.setFormId(formId);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// A close callback is registered only for a non-empty callBackId. Otherwise the modal
		// closes without notifying this plugin.
		if (StringUtils.isNotEmpty(callBackId)) {
			CloseCallBack closeCallBack = new CloseCallBack(this, callBackId);
			showParameter.setCloseCallBack(closeCallBack);
		}
		return showParameter;
	}

	private void saveVerifyResult(JSONArray invoices) {
		// A null or empty batch skips the statistics save. orgId is converted through BigDecimal
		// to a long.
		if (CollectionUtils.isEmpty(invoices)) {
			return;
		}
		Map<String, Object> param = FpzsMainService.getCustomParam(this);
		VerifyStatisticsService.asyncSaveVerifyStatistics(invoices, BigDecimalUtil.transDecimal(param.get("orgId")).longValue(), (String) param.get("userId"));
	}

	@Override
	public void clientCallBack(ClientCallBackEvent e) {
		String name = e.getName();
		if ("showBillData".equals(name)) {
			JSONObject customParam = FpzsMainService.cacheCustomParam(this);
			String billId = customParam.getString("billId");
			// Nothing is loaded when the form was opened without a bill id.
			if (StringUtils.isEmpty(billId)) {
				return;
			}
			Map<String, Object> param = new HashMap<>(4);
			param.put("billId", billId);
			param.put("entityId", customParam.getString("entityId"));
			param.put("resource", customParam.getString("resource"));
			JSONObject result = AbstractFpzsPluginService.newInstance().getBillInvoiceIdAndAttachId(param);
			if (result == null) {
				return;
			}
			JSONArray invoiceIds = result.getJSONArray("invoiceIds");
			JSONArray attachIds = result.getJSONArray("attachIds");
			if (CollectionUtils.isEmpty(attachIds) && CollectionUtils.isEmpty(invoiceIds)) {
				return;
			}
			String pageId = this.getView().getPageId();
			// Ids are queued under "4" for attachments and "3" for invoices. These are the keys
			// showBillDataProcess reads back in batches.
			if (!CollectionUtils.isEmpty(attachIds)) {
				FpzsMainService.setListCacheToDb(pageId, "4", attachIds.toJSONString());
			}
			if (!CollectionUtils.isEmpty(invoiceIds)) {
				FpzsMainService.setListCacheToDb(pageId, "3", invoiceIds.toJSONString());
			}
			String[] content = new String[]{ResManager.loadKDString("数据加载中", "FpzsMainPlugin_167", "imc-rim-formplugin", new Object[0])};
			CustomControl customcontrol = this.getControl("progressBar_customcontrol");
			DialogService service = new DialogService(customcontrol);
			// Opens the same "showBillData" dialog id that showBillDataProcess keeps or hides.
			service.show("showBillData", content, 1000);
		}
	}

	private void removeItem(JSONArray invoiceArray, Map<String, Object> param) {
		if (invoiceArray != null && invoiceArray.size() != 0) {
			for (int i = 0; i < invoiceArray.size(); ++i) {
				JSONObject invoice = invoiceArray.getJSONObject(i);
				Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
				// Only air electronic tickets are touched. All other invoice types keep their
				// items.
				if (!InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) continue;
				Object needItemObj = param.get("needEleTicketItems");
				// If needEleTicketItems is set, it alone decides: items are removed only when it
				// is "0". Only when it is absent does resource "4" cause removal.
				if (needItemObj != null) {
					String needItemStr = (String) needItemObj;
					if (!"0".equals(needItemStr)) continue;
					invoice.remove("items");
					continue;
				}
				if (!"4".equals((String) param.get("resource"))) continue;
				invoice.remove("items");
			}
		}
	}
}
