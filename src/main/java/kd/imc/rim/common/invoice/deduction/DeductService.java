/*
 * Every endpoint method funnels into the static request, which posts the JSON body to the
 * configured base address with the endpoint path appended. A missing address, a non-200 status, an
 * I/O error or an interruption each become a 9999 error result instead of an exception. The
 * tax-period methods cache the period on success so that later readers need no second call. The
 * login methods either pass the platform reply through, or open the login dialog on the given form
 * and answer NEED_LOGIN. The only instance state is orgId and the maxSizeRecorded limit; channel 4
 * gets the subclass NewEtaxDeductService from the factory.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 税局抵扣勾选平台的客户端，按收票通道（dkType）创建（见 DeductServiceFactory）。
 * 请求与应答都是 JSON，平台地址取自配置 tax_platform_url；应答为 {errcode, description, data}，
 * errcode 为 0000 表示成功，从不返回 null。
 */
public class DeductService {

    private static final Log LOGGER = LogFactory.getLog(DeductService.class);

    /** 配置：税局平台地址 */
    public static final String CONFIG_PLATFORM_URL = "tax_platform_url";

    /** 平台应答：账号须输入短信验证码登录 */
    private static final String NEED_CODE = "1003";

    /** 平台不可用 */
    private static final String PLATFORM_ERROR = "9999";

    /** 电子税务局登录页 */
    private static final String LOGIN_FORM = "rim_etax_login";

    /**
     * One client is shared by all instances and threads. The 10-second limit covers connecting
     * only; each request sets its own 60-second limit.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /** 单次入账提交的最大发票数 */
    public int maxSizeRecorded = 500;

    /**
     * Used in this class only by the no-argument getTaxPeriod to find the tax number.
     */
    protected final Long orgId;

    public DeductService(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * 查询税号当前的税款所属期并缓存，DeductionConstant.getSkssq 随后读到
     */
    public JSONObject getTaxPeriod(String taxNo) {
        JSONObject result = queryTaxperiod(taxNo);
        // The period is cached only on success, so a failed query leaves any previously cached
        // period in place.
        if (ResultContant.isSuccess(result)) {
            DeductionConstant.cacheSkssq(taxNo, result.getJSONObject("data").getString("skssq"));
        }
        return result;
    }

    /**
     * 当前组织税号的税款所属期
     */
    public JSONObject getTaxPeriod() {
        // Resolves the tax number from orgId on every call, then behaves exactly like the
        // one-argument version, caching included.
        return getTaxPeriod(TenantUtils.getTaxNoByOrgId(orgId));
    }

    /**
     * 税款所属期（yyyyMM），查询失败时为 null
     */
    public String syncGetTaxperiod(String taxNo) {
        JSONObject result = getTaxPeriod(taxNo);
        // Goes through getTaxPeriod, so a successful sync call also updates the cache.
        return ResultContant.isSuccess(result) ? result.getJSONObject("data").getString("skssq") : null;
    }

    public JSONObject queryTaxperiod(String taxNo) {
        return request("/taxperiod", taxParam(taxNo));
    }

    public JSONObject changeTaxperiod(JSONObject param) {
        return request("/taxperiod/change", param);
    }

    public JSONObject getStatisticTable(JSONObject param) {
        return request("/statistic/get", param);
    }

    public JSONObject createStatisticTable(JSONObject param) {
        return request("/statistic/create", param);
    }

    public JSONObject cancelStatisticTable(JSONObject param) {
        return request("/statistic/cancel", param);
    }

    public JSONObject confirmStatisticTable(JSONObject param) {
        return request("/statistic/confirm", param);
    }

    /**
     * 生成、撤销的处理结果：平台同步处理，结果即当前的统计表（isFinish 为 true）
     */
    public JSONObject queryStatisticTable(JSONObject param) {
        return request("/statistic/get", param);
    }

    public JSONObject queryConfirmStatisticTable(JSONObject param) {
        // Sends the same request as getStatisticTable and queryStatisticTable; the three differ
        // only in name.
        return request("/statistic/get", param);
    }

    /**
     * 某属期（yyyy-MM）已勾选的发票
     */
    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod) {
        // taxPeriod is passed through unchanged, so callers must format it as yyyy-MM themselves,
        // as DeductStatisticsService does.
        JSONObject param = taxParam(taxNo);
        param.put("taxPeriod", taxPeriod);
        return request("/history", param);
    }

    public JSONObject queryHistoryStatisticsTable(JSONObject param) {
        return request("/history/table", param);
    }

    public JSONObject getDrawbackStatisticTable(JSONObject param) {
        return request("/drawback/get", param);
    }

    public JSONObject drawbackStatisticConfirm(JSONObject param) {
        return request("/drawback/confirm", param);
    }

    /**
     * 入账前校验一张发票：须有发票号码，提交与更新入账还须有入账状态
     */
    public JSONObject checkRecordedInvoiceParam(JSONObject invoice, String type) {
        // The invoice number is always required, whatever the type.
        if (StringUtils.isBlank(invoice.getString("invoiceNo"))) {
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("发票号码为空", "DeductService_0", "imc-rim-common"));
        }
        // Only type "recorded_revoke" skips the status check; any other type, null included, also
        // needs nextEntryMarkStatus. For example, a revoke with an invoice number but no status
        // passes, while a commit with the same data fails with PARAM_ERROR.
        if (!"recorded_revoke".equals(type) && StringUtils.isBlank(invoice.getString("nextEntryMarkStatus"))) {
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("入账状态为空", "DeductService_1", "imc-rim-common"));
        }
        return ResultContant.createSuccessJSONObject();
    }

    public JSONObject recordedCommit(JSONObject param) {
        return request("/recorded", param);
    }

    /**
     * 用税号的默认身份登录税局；需要用户输入验证码时打开登录页（回调 loginAfter + 操作标识）
     */
    public JSONObject login(String taxNo, String operateKey, AbstractFormPlugin plugin) {
        // A null account means the default identity. The callback id is the operation key with a
        // prefix, so operateKey "Query" gives "loginAfterQuery".
        return autoLogin(taxNo, null, plugin, "loginAfter" + operateKey);
    }

    /**
     * 登录税局（account 为空时用默认账号）。已登录或平台可自动登录时返回成功；账号须输入验证码时在
     * plugin 的页面打开登录页，关闭回调为 callbackId，返回 NEED_LOGIN
     */
    public JSONObject autoLogin(String taxNo, String account, AbstractFormPlugin plugin, String callbackId) {
        JSONObject param = taxParam(taxNo);
        // A null account is stored as a null entry, which fastjson leaves out of the serialized
        // body by default.
        param.put("account", account);
        JSONObject result = request("/login", param);
        // Without a plugin the 1003 reply is returned unchanged, so callers that have no form must
        // handle NEED_CODE themselves.
        if (NEED_CODE.equals(result.getString("errcode")) && plugin != null) {
            showLoginPage(param, plugin, callbackId);
            // The platform reply is replaced, so the caller sees NEED_LOGIN and waits for the
            // dialog callback instead of a platform error.
            return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(), ErrorType.NEED_LOGIN.getName());
        }
        return result;
    }

    /**
     * 打开电子税务局登录页（参数 taxNo、account），关闭回调为 callbackId
     */
    public void showLoginPage(JSONObject data, AbstractFormPlugin plugin, String callbackId) {
        // JSONObject is a Map, so its entries (taxNo and account) are copied straight into the
        // dialog's custom parameters.
        Map<String, Object> customParams = new HashMap<>(data);
        ViewUtil.openDialog(plugin, null, customParams, LOGIN_FORM, callbackId);
    }

    protected static JSONObject taxParam(String taxNo) {
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        return param;
    }

    /**
     * 向税局平台发送请求
     */
    public static JSONObject request(String path, JSONObject body) {
        // The address is read on every request, so a change to the configuration applies to the
        // next call.
        String url = RimConfigUtils.getConfig(CONFIG_PLATFORM_URL);
        if (StringUtils.isBlank(url)) {
            return ResultContant.createJSONObject(PLATFORM_ERROR, ResManager.loadKDString("未配置税局平台地址。", "DeductService_2", "imc-rim-common"));
        }
        try {
            // The path is appended to the configured address as it stands, so that address must
            // not end with a slash.
            HttpRequest request = HttpRequest.newBuilder(URI.create(url + path)).timeout(Duration.ofSeconds(60))
                    .header("Content-Type", "application/json;charset=utf-8")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toJSONString(), StandardCharsets.UTF_8)).build();
            HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // A non-200 status is treated like a body that parses to null; both fall into the
            // error branch below.
            JSONObject result = response.statusCode() == 200 ? JSONObject.parseObject(response.body()) : null;
            if (result == null) {
                // The message carries the HTTP status. A 200 reply whose body parses to null
                // therefore reports 200.
                return ResultContant.createJSONObject(PLATFORM_ERROR, String.format(ResManager.loadKDString("税局平台应答异常：%s", "DeductService_3", "imc-rim-common"),
                        response.statusCode()));
            }
            return result;
        } catch (IOException e) {
            LOGGER.error("税局平台请求失败：" + path, e);
            return ResultContant.createJSONObject(PLATFORM_ERROR, String.format(ResManager.loadKDString("税局平台连接失败：%s", "DeductService_4", "imc-rim-common"),
                    e.getMessage()));
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which catching the exception cleared, so code further
            // up the call stack can still see the interruption.
            Thread.currentThread().interrupt();
            return ResultContant.createJSONObject(PLATFORM_ERROR, ResManager.loadKDString("税局平台请求被中断。", "DeductService_5", "imc-rim-common"));
        }
    }
}
