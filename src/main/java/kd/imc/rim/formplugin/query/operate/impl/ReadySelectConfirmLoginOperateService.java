/*
 * Confirms pre-selected invoices for a taxpayer after login and caches one summary result for the
 * page. beforeLoginDoOperation stops small-scale taxpayers before any work. afterLoginDoOperation
 * either records the login failure for every org or walks each org in configObj's orgIds. For each
 * org, a fixed table of deduct and undeduct operations is run, and then travel-transport
 * deduction. Each operation reads comma-separated ids from the plugin page cache under a key
 * prefix plus the org id. Success and failure counters, the message builder, the org-heading map
 * and the batch number list are shared across all orgs and operations, and are written to the
 * cache once at the end.
 */
package kd.imc.rim.formplugin.query.operate.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.ReadyDeductConfirmService;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.operate.DeductionLoginOperateService;

public class ReadySelectConfirmLoginOperateService extends DeductionLoginOperateService {

    private static Log LOGGER = LogFactory.getLog(ReadySelectConfirmLoginOperateService.class);

    public ReadySelectConfirmLoginOperateService(String dKType, Long orgId, AbstractFormPlugin plugin)     {
        super(dKType, orgId, plugin);
    }

    public ReadySelectConfirmLoginOperateService(String dKType, Long orgId, AbstractFormPlugin plugin, Consumer<String> dealJsonConsumer) {
        super(dKType, orgId, plugin, dealJsonConsumer);
    }

    /**
     * Returns true only for small-scale taxpayers, after caching a result that counts every org in
     * orgIds as failed; for example, three orgs give failNum 3 and successNum 0. configObj must
     * carry orgIds in that case.
     */
    @Override
    public boolean beforeLoginDoOperation(String dkType, String taxNo, JSONObject configObj) {
        if (TenantUtils.isSmallScaleTaxpayer(taxNo)) {
            JSONArray orgIds = configObj.getJSONArray("orgIds");
            setFilterMsg(taxNo, orgIds.size(), ErrorType.SMALL_SCALE_TAXPAYER_DEDUCT.getName());
            return true;
        }
        return false;
    }

    /**
     * Builds a success-shaped result whose message is the single line "taxNo：msg", with successNum
     * 0 and the given failNum, and hands it to setOperationResult2Cache.
     */
    private void setFilterMsg(String taxNo, int failNum, String msg) {
        JSONObject resultInfo = ResultContant.createSuccessJSONObject();
        StringBuilder resultMessage = new StringBuilder();
        resultMessage.append(taxNo).append("：").append(msg).append(ViewUtil.LINE_SEPARATOR);
        resultInfo.put("message", resultMessage.toString());
        resultInfo.put("successNum", 0);
        resultInfo.put("failNum", failNum);
        setOperationResult2Cache(resultInfo);
    }

    @Override
    public void afterLoginDoOperation(String dkType, String taxNo, JSONObject configObj, String failMsg) {
        JSONObject resultInfo = ResultContant.createSuccessJSONObject();
        StringBuilder resultMessage = new StringBuilder();

        JSONArray orgIds = configObj.getJSONArray("orgIds");

        String notSelectLoginFail = RimConfigUtils.getConfig("not_select_login_fail");
        // When a login failure message exists and config not_select_login_fail is "1", every org
        // is reported as failed and no confirmation is attempted; with any other flag value the
        // run continues despite failMsg.
        if (StringUtils.isNotEmpty(failMsg) && "1".equals(notSelectLoginFail)) {
            setFilterMsg(taxNo, orgIds.size(), failMsg);
            return;
        }


        // Holds the ids of orgs whose name heading has already been written to resultMessage, so
        // each org heading appears once even when several of its operations report messages.
        Map<Long, String> orgFlagMap = Maps.newHashMap();

        // Counters are passed into the helpers so that they can add to them; the loop below is
        // sequential.
        AtomicInteger failSumNum = new AtomicInteger();
        AtomicInteger successSumNum = new AtomicInteger();
        // One confirm service instance is shared by every org and operation in this run.
        ReadyDeductConfirmService rdcs = new ReadyDeductConfirmService();
        JSONArray batchNoArrTotal = new JSONArray();
        // Orgs are handled in array order, which also fixes the order of the lines in the final
        // message; each element must provide orgId and orgName.
        for (int i = 0; i < orgIds.size(); i++) {
            JSONObject orgObj = orgIds.getJSONObject(i);
            Long org = orgObj.getLong("orgId");
            String orgName = orgObj.getString("orgName");
            processDeductionOperations(taxNo, org, orgName, rdcs, resultMessage, orgFlagMap, failSumNum, successSumNum, batchNoArrTotal, configObj);
        }
        resultInfo.put("batchNoList", batchNoArrTotal);
        resultInfo.put("message", resultMessage.toString());
        resultInfo.put("successNum", successSumNum.get());
        resultInfo.put("failNum", failSumNum.get());
        this.setOperationResult2Cache(resultInfo);
    }

    private void processDeductionOperations(String taxNo, Long org, String orgName, ReadyDeductConfirmService rdcs,
                                             StringBuilder resultMessage, Map<Long, String> orgFlagMap, AtomicInteger failSumNum,
                                             AtomicInteger successSumNum, JSONArray batchNoArrTotal, JSONObject configObj) {

        // 每项依次为：缓存键前缀、发票类型、勾选用途、操作名称、模式
        Object[][] deductOps = {
                {"ready_deduct_cache_", null, "1", ResManager.loadKDString("抵扣勾选：", "ReadySelectConfirmLoginOperateService_6", "imc-rim-formplugin"), "1"},
                {"withhold_ready_deduct_cache_", InputInvoiceTypeEnum.WITHHOLDING.getCode(), "1", ResManager.loadKDString("增值税代扣代缴完税凭证抵扣勾选：",  "ReadySelectConfirmLoginOperateService_12","imc-rim-formplugin"), "1"},
                {"drawback_ready_deduct_cache_", null, "3", ResManager.loadKDString("增值税退税勾选：",  "ReadySelectConfirmLoginOperateService_14","imc-rim-formplugin"), "2"},
                {"drawback_custom_ready_deduct_cache_", InputInvoiceTypeEnum.HGJKS.getCode(), "3", ResManager.loadKDString("海关缴款书退税勾选：",  "ReadySelectConfirmLoginOperateService_15","imc-rim-formplugin"), "2"},
                {"custom_ready_deduct_cache_", InputInvoiceTypeEnum.HGJKS.getCode(), "1", ResManager.loadKDString("海关缴款书抵扣勾选：",  "ReadySelectConfirmLoginOperateService_7","imc-rim-formplugin"), "1"}
        };

        // Undeduct rows all use purpose "1" and mode "4", while deduct rows use mode "1" for
        // purpose "1" and mode "2" for purpose "3". A null invoice type means no type is passed to
        // the service.
        Object[][] undeductOps = {
                {"ready_undeduct_cache_", null, "1", ResManager.loadKDString("不抵扣勾选：", "ReadySelectConfirmLoginOperateService_8", "imc-rim-formplugin"), "4"},
                {"withhold_ready_undeduct_cache_", InputInvoiceTypeEnum.WITHHOLDING.getCode(), "1", ResManager.loadKDString("增值税代扣代缴完税凭证不抵扣勾选：", "ReadySelectConfirmLoginOperateService_13", "imc-rim-formplugin"), "4"},
                {"custom_ready_undeduct_cache_", InputInvoiceTypeEnum.HGJKS.getCode(), "1", ResManager.loadKDString("海关缴款书不抵扣勾选：", "ReadySelectConfirmLoginOperateService_9", "imc-rim-formplugin"), "4"}
        };

        // All deduct operations for this org run before any undeduct operation, and travel
        // deduction runs last; the message lines follow this order.
        for (Object[] op : deductOps) {
            processDeductionOperation(taxNo, org, orgName, rdcs, resultMessage, orgFlagMap, failSumNum, successSumNum, batchNoArrTotal,
                    (String) op[0], (Long) op[1], (String) op[2], (String) op[3], (String) op[4], configObj);
        }
        for (Object[] op : undeductOps) {
            processDeductionOperation(taxNo, org, orgName, rdcs, resultMessage, orgFlagMap, failSumNum, successSumNum, batchNoArrTotal,
                    (String) op[0], (Long) op[1], (String) op[2], (String) op[3], (String) op[4], configObj);
        }

        // Travel deduction uses its own cache key and service call instead of a table row, because
        // it takes an id list and a tax period rather than an id string.
        processCalcDeduction(org, orgName, rdcs, resultMessage, orgFlagMap, failSumNum, successSumNum, configObj);
    }

    private void processDeductionOperation(String taxNo, Long org, String orgName, ReadyDeductConfirmService rdcs,
                                            StringBuilder resultMessage, Map<Long, String> orgFlagMap, AtomicInteger failSumNum,
                                            AtomicInteger successSumNum, JSONArray batchNoArrTotal,
                                            String cacheKey, Long invoiceType, String deductionPurpose, String operationName, String mode, JSONObject configObj) {
        // The key is the prefix joined to the org id, for example "ready_deduct_cache_" with org
        // 1001 gives "ready_deduct_cache_1001". A missing or empty entry skips the operation, so
        // it adds nothing to any counter.
        String ids = plugin.getPageCache().get(cacheKey + org);
        if (StringUtils.isNotEmpty(ids)) {
            // The id count comes from splitting on commas, so "5,6,7" gives 3. The same count is
            // used as the failure count if the service call does not succeed.
            LOGGER.info("预勾选确认-operationName：{},idSize:{}", operationName, ids.split(",").length);
            // specifiedAccount is passed as null when configObj is null or lacks the key.
            String specifiedAccount = configObj != null ? configObj.getString("specifiedAccount") : null;
            JSONObject result = rdcs.getBatchSelectDeductAndPush(taxNo, ids, mode, org, invoiceType, deductionPurpose, specifiedAccount);
            handleDeductionResult(org, orgName, result, ids.split(",").length, resultMessage, orgFlagMap, failSumNum, successSumNum, batchNoArrTotal, operationName);
        }
    }

    private void handleDeductionResult(Long org, String orgName, JSONObject result, int totalCount,
                                        StringBuilder resultMessage, Map<Long, String> orgFlagMap, AtomicInteger failSumNum,
                                        AtomicInteger successSumNum, JSONArray batchNoArrTotal, String operationName) {
        // Only the string errcode "0000" counts as success. In that case the counts come from the
        // result's successNum and failNum. Any other code marks every id of this operation as
        // failed.
        if ("0000".equals(result.get("errcode"))) {
            extracted(org, failSumNum, successSumNum, resultMessage, orgFlagMap, orgName, result, operationName);
            // Batch numbers are collected only from successful calls and are gathered across all
            // orgs into one list.
            if (!CollectionUtils.isEmpty(result.getJSONArray("batchNoList"))) {
                batchNoArrTotal.addAll(result.getJSONArray("batchNoList"));
            }
        } else {
            extracted(org, failSumNum, resultMessage, orgFlagMap, orgName, result, totalCount, operationName);
        }
    }

    private void processCalcDeduction(Long org, String orgName, ReadyDeductConfirmService rdcs,
                                       StringBuilder resultMessage, Map<Long, String> orgFlagMap, AtomicInteger failSumNum,
                                       AtomicInteger successSumNum, JSONObject configObj) {
        // Each cached id is parsed with Long.valueOf, so a non-numeric entry throws
        // NumberFormatException and ends the run.
        String calcIds = plugin.getPageCache().get("ready_calc_cache_" + org);
        if (StringUtils.isNotEmpty(calcIds)) {
            List<Long> idList = new ArrayList<>(16);
            String[] ids = calcIds.split(",");
            for (String id : ids) {
                idList.add(Long.valueOf(id));
            }
            Date taxPeriod = configObj.getDate("taxPeriod");
            // On success, every id is counted as a success and no message line is written. On
            // failure, every id is counted as failed.
            JSONObject result = rdcs.transportDeduct(idList, "1", taxPeriod);
            if ("0000".equals(result.get("errcode"))) {
                successSumNum.addAndGet(idList.size());
            } else {
                extracted(org, failSumNum, resultMessage, orgFlagMap, orgName, result, idList.size(), ResManager.loadKDString("旅客运输抵扣：", "ReadySelectConfirmLoginOperateService_11", "imc-rim-formplugin"));
            }
        }
    }

    /**
     * Adds the service's own failNum and successNum to the totals, which are cast from Integer. It
     * writes the org heading the first time this org reports a message, then writes each line of
     * the result message prefixed with the operation name. For example, a message of two lines
     * under "抵扣勾选：" yields two prefixed lines.
     */
    private void extracted(Long orgId, AtomicInteger failSumNu, AtomicInteger successSumNum, StringBuilder resultMessage, Map<Long, String> orgFlagMap, String orgName, JSONObject result, String operateName) {
        failSumNu.addAndGet((Integer) result.get("failNum"));
        successSumNum.addAndGet((Integer) result.get("successNum"));
        String deductMessage = (String) result.get("message");
        if (StringUtils.isNotEmpty(deductMessage)) {
            String s = orgFlagMap.get(orgId);
            if (null == s) {
                orgFlagMap.put(orgId, orgName);
                String format = ResManager.loadKDString("%s :","ReadySelectConfirmLoginOperateService_5",  "imc-rim-formplugin");
                resultMessage.append(String.format(format, orgName));
                resultMessage.append(ViewUtil.LINE_SEPARATOR);
            }
            String[] msgs = deductMessage.split(ViewUtil.LINE_SEPARATOR);
            for (int i = 0; i < msgs.length; i++) {
                resultMessage.append(operateName);
                resultMessage.append(msgs[i]);
                resultMessage.append(ViewUtil.LINE_SEPARATOR);
            }
        }
    }

    /**
     * Counts all `length` ids as failed. It writes the org heading once per org, then appends the
     * operation name followed by the result's description field rather than its message field.
     */
    private void extracted(Long orgId, AtomicInteger failSumNu, StringBuilder resultMessage, Map<Long, String> orgFlagMap, String orgName, JSONObject result, int length, String operateName) {
        String s = orgFlagMap.get(orgId);
        if (null == s) {
            orgFlagMap.put(orgId, orgName);
            String format = ResManager.loadKDString("%s :","ReadySelectConfirmLoginOperateService_5", "imc-rim-formplugin");
            resultMessage.append(String.format(format, orgName));
            resultMessage.append(ViewUtil.LINE_SEPARATOR);
        }
        failSumNu.addAndGet(length);
        String deductMessage = (String) result.get("description");
        resultMessage.append(operateName);
        resultMessage.append(deductMessage);
    }
}
