// Stand-in for the tax bureau's deduction platform (e-tax accounts and login, tax period, selection, statistics,
// history, recording, batch deduction): a loopback HTTP server keeping its own state per tax number.
package taxplatform;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class TaxPlatform {
    /** Statistics table states, as the bureau reports them in createTjbbStatus. */
    public static final String UN_CREATE = "01", CREATED = "02", CONFIRMED = "05";

    private static final class Account {
        String name;
        boolean isDefault, needCode, online;
    }

    private static final class Invoice {
        String code, no, type, date, purpose, period, selectTime, recorded;
        BigDecimal amount, tax;
    }

    private static final class Taxpayer {
        String period, secret, status = UN_CREATE;
        /** The periods whose drawback statistics were confirmed. */
        final Set<String> drawbackConfirmed = new HashSet<>();
        final Map<String, Account> accounts = new LinkedHashMap<>();
        final Map<String, Invoice> invoices = new LinkedHashMap<>();
    }

    private final Map<String, Taxpayer> taxpayers = new LinkedHashMap<>();
    private final HttpServer server;
    private int batches;
    /** The outcome of each selection batch: batchNo, taxNo, successNum, failList. */
    private final Map<String, JSONObject> batchResults = new LinkedHashMap<>();

    private TaxPlatform(HttpServer server) {
        this.server = server;
    }

    /** Starts the platform on a free loopback port. */
    public static TaxPlatform start() throws IOException {
        // Port 0 lets the system pick a free port; url() reads it back after start.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        TaxPlatform platform = new TaxPlatform(server);
        server.createContext("/", platform::handle);
        server.start();
        return platform;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ---- the bureau's records, as a test or the example sets them up, and what a caller may read back ----

    public synchronized void addTaxpayer(String taxNo, String period, String confirmSecret) {
        Taxpayer tp = new Taxpayer();
        tp.period = period;
        tp.secret = confirmSecret;
        taxpayers.put(taxNo, tp);
    }

    /** An e-tax account of the taxpayer; one with needCode logs in only with a text-message code. */
    public synchronized void addAccount(String taxNo, String account, String name, boolean isDefault, boolean needCode) {
        Account a = new Account();
        a.name = name;
        a.isDefault = isDefault;
        a.needCode = needCode;
        taxpayers.get(taxNo).accounts.put(account, a);
    }

    /** An invoice the taxpayer received (type: the bureau's invoice type code, date yyyy-MM-dd). */
    public synchronized void addInvoice(String taxNo, String type, String code, String no, String date, String amount, String tax) {
        Invoice i = new Invoice();
        i.type = type;
        i.code = code;
        i.no = no;
        i.date = date;
        i.amount = new BigDecimal(amount);
        i.tax = new BigDecimal(tax);
        // Invoices are keyed by code followed by number; adding the same pair again replaces the
        // earlier one.
        taxpayers.get(taxNo).invoices.put(code + no, i);
    }

    /** An invoice the taxpayer selected earlier, in a period (yyyyMM) and with a purpose ("1", "2", "3"). */
    public synchronized void selected(String taxNo, String code, String no, String purpose, String period) {
        Invoice i = taxpayers.get(taxNo).invoices.get(code + no);
        i.purpose = purpose;
        i.period = period;
        i.selectTime = period.substring(0, 4) + "-" + period.substring(4) + "-15 10:00:00";
    }

    public synchronized boolean isOnline(String taxNo, String account) {
        return taxpayers.get(taxNo).accounts.get(account).online;
    }

    /** The invoice's recording status at the bureau ("02", "03" recorded, "06" revoked), or null. */
    public synchronized String recordedOf(String taxNo, String code, String no) {
        return taxpayers.get(taxNo).invoices.get(code + no).recorded;
    }

    /** The purpose an invoice is selected with ("1" deduct, "2" not deduct, "3" drawback), or null. */
    public synchronized String purposeOf(String taxNo, String code, String no) {
        return taxpayers.get(taxNo).invoices.get(code + no).purpose;
    }

    public synchronized String statisticStatus(String taxNo) {
        return taxpayers.get(taxNo).status;
    }

    // ---- the calls ----

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject request = JSONObject.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject response;
        // One lock covers every call and the record methods, so state changes never interleave.
        synchronized (this) {
            response = answer(exchange.getRequestURI().getPath(), request == null ? new JSONObject() : request);
        }
        byte[] body = response.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String path, JSONObject req) {
        if ("/select/result".equals(path)) {
            JSONArray list = new JSONArray();
            // Unknown batch numbers are left out rather than failing the call.
            req.getJSONArray("batchNos").stream().filter(batchResults::containsKey).forEach(no -> list.add(batchResults.get(no)));
            return ok(list);
        }
        if ("/account/list".equals(path)) {
            JSONObject data = new JSONObject();
            for (Object taxNo : req.getJSONArray("taxNos")) {
                Taxpayer tp = taxpayers.get(String.valueOf(taxNo));
                if (tp != null && !tp.accounts.isEmpty()) {
                    JSONArray list = new JSONArray();
                    tp.accounts.forEach((account, a) -> list.add(new JSONObject().fluentPut("account", account)
                            .fluentPut("name", a.name).fluentPut("isdefault", a.isDefault ? "1" : "0")
                            .fluentPut("channeltype", "4").fluentPut("accounttype", "1")));
                    data.put(String.valueOf(taxNo), list);
                }
            }
            return ok(data);
        }
        String taxNo = req.getString("taxNo");
        Taxpayer tp = taxpayers.get(taxNo);
        if (tp == null) {
            return fail("1001", "税号未在税局登记：" + taxNo);
        }
        String accountName = req.getString("account") != null ? req.getString("account") : req.getString("specifiedAccount");
        // Without an account name the default account is used, else the first one, else null.
        Account account = accountName != null ? tp.accounts.get(accountName)
                : tp.accounts.values().stream().filter(a -> a.isDefault).findFirst().orElse(tp.accounts.values().stream().findFirst().orElse(null));
        if (path.startsWith("/login") && account == null) {
            // a taxpayer without e-tax accounts needs no login
            return tp.accounts.isEmpty() ? ok(new JSONObject().fluentPut("loginStatus", "1"))
                    : fail("1002", "数电账号不存在：" + (accountName == null ? "" : accountName));
        }
        if ("/login/status".equals(path)) {
            return ok(new JSONObject().fluentPut("loginStatus", account.online ? "1" : "0"));
        }
        if ("/login".equals(path)) {
            if (!account.online && account.needCode && isBlank(req.getString("code"))) {
                return fail("1003", "请输入短信验证码登录");
            }
            account.online = true;
            return ok(new JSONObject().fluentPut("loginStatus", "1"));
        }
        if ("/taxperiod".equals(path)) {
            return ok(new JSONObject().fluentPut("skssq", tp.period));
        }
        if ("/taxperiod/change".equals(path)) {
            tp.period = req.getString("taxPeriod");
            return ok(new JSONObject().fluentPut("skssq", tp.period));
        }
        if ("/statistic/get".equals(path)) {
            return ok(statistics(tp));
        }
        if ("/history".equals(path)) {
            String period = req.getString("taxPeriod").replace("-", "");
            JSONArray list = new JSONArray();
            tp.invoices.values().stream().filter(i -> period.equals(i.period)).forEach(i -> list.add(invoiceJson(tp, i)));
            return ok(list);
        }
        if ("/history/table".equals(path)) {
            String period = req.getString("taxPeriod").replace("-", "");
            // Only periods before the current one have history tables, e.g. 202403 is refused
            // while the current period is 202403.
            if (period.compareTo(tp.period) >= 0) {
                return fail("1009", "所属期尚未申报，不能查询历史统计表");
            }
            return ok(new JSONObject().fluentPut("tjxx", rows(tp, i -> period.equals(i.period) && "1".equals(i.purpose))));
        }
        if ("/drawback/get".equals(path)) {
            // queryType "1" the confirmed statistics of the period, "0" the unconfirmed ones
            String period = isBlank(req.getString("taxPeriod")) ? tp.period : req.getString("taxPeriod");
            boolean confirmed = confirmed(tp, period, "3");
            JSONObject data = new JSONObject().fluentPut("taxPeriod", period).fluentPut("skssq", tp.period);
            // queryType "1" lists rows only when the period is confirmed and any other value only
            // when it is not, so one of the two is always empty.
            data.put("tjInfoArr", rows(tp, i -> confirmed == "1".equals(req.getString("queryType")) && period.equals(i.period) && "3".equals(i.purpose)));
            data.put("confirmed", confirmed ? "1" : "0");
            return ok(data);
        }
        // the rest act on the taxpayer's selections: a taxpayer with e-tax accounts needs one logged in
        if (!tp.accounts.isEmpty() && (account == null || !account.online)) {
            return fail("1004", "数电账号未登录：" + (accountName == null ? "" : accountName));
        }
        switch (path) {
            case "/select":
                return select(tp, req, false);
            case "/select/cancel":
                return select(tp, req, true);
            case "/batch/deduct":
                return batchDeduct(tp, req);
            case "/statistic/create":
                return changeStatus(tp, UN_CREATE.equals(tp.status), CREATED, "统计表已生成");
            case "/statistic/cancel":
                // Cancelling steps back one state: confirmed to created, created to not created.
                return changeStatus(tp, !UN_CREATE.equals(tp.status), CONFIRMED.equals(tp.status) ? CREATED : UN_CREATE, "统计表未生成");
            case "/statistic/confirm":
                if (tp.secret != null && !tp.secret.equals(req.getString("confirmSecret"))) {
                    return fail("1006", "确认密码错误");
                }
                return changeStatus(tp, CREATED.equals(tp.status), CONFIRMED, "统计表未生成或已确认");
            case "/drawback/confirm":
                tp.drawbackConfirmed.add(tp.period);
                return ok(new JSONObject().fluentPut("operateTime", now()));
            case "/recorded":
                return recorded(tp, req);
            case "/invoice/download":
                return download(tp, req);
            default:
                return fail("1000", "不支持的接口：" + path);
        }
    }

    /** Selects the invoices for the current period (mode "1" deduct, "2" drawback, "4" not deduct), or cancels their selection. */
    private JSONObject select(Taxpayer tp, JSONObject req, boolean cancel) {
        if (CONFIRMED.equals(tp.status)) {
            return fail("1005", cancel ? "本期统计表已确认，不能撤销勾选" : "本期统计表已确认，不能再勾选");
        }
        // Mode maps to purpose: "2" to "3", "4" to "2", anything else to "1".
        String purpose = "2".equals(req.getString("mode")) ? "3" : "4".equals(req.getString("mode")) ? "2" : "1";
        JSONArray failList = new JSONArray();
        int success = 0;
        for (Object o : req.getJSONArray("invoices")) {
            JSONObject inv = (JSONObject) o;
            Invoice i = tp.invoices.get(inv.getString("invoiceCode") + inv.getString("invoiceNo"));
            // Selecting fails on an invoice already selected, cancelling on one not selected; the
            // other invoices in the list still go through.
            String reason = i == null ? "税局无此发票" : cancel == (i.purpose == null) ? (cancel ? "发票未勾选" : "发票已勾选") : null;
            if (reason != null) {
                failList.add(inv.fluentPut("reason", reason));
                continue;
            }
            i.purpose = cancel ? null : purpose;
            i.period = cancel ? null : tp.period;
            i.selectTime = cancel ? null : now();
            success++;
        }
        // Batch numbers PT1, PT2 and on come from one counter shared with the statistics changes,
        // across all taxpayers.
        JSONObject batch = new JSONObject().fluentPut("batchNo", "PT" + (++batches)).fluentPut("taxNo", req.getString("taxNo"))
                .fluentPut("successNum", success).fluentPut("failList", failList);
        batchResults.put(batch.getString("batchNo"), batch);
        return ok(batch);
    }

    /** Selects every unselected invoice for deduction; with the confirm secret the table is also confirmed. */
    private JSONObject batchDeduct(Taxpayer tp, JSONObject req) {
        String secret = req.getString("confirmSecret");
        // A missing secret only skips confirming; a wrong one refuses the whole call before
        // anything is selected.
        if (secret != null && !secret.equals(tp.secret)) {
            return fail("1006", "确认密码错误");
        }
        if (CONFIRMED.equals(tp.status)) {
            return fail("1005", "本期统计表已确认，不能再勾选");
        }
        JSONArray selected = new JSONArray();
        BigDecimal tax = BigDecimal.ZERO;
        for (Invoice i : tp.invoices.values()) {
            if (i.purpose == null) {
                i.purpose = "1";
                i.period = tp.period;
                i.selectTime = now();
                tax = tax.add(i.tax);
                selected.add(invoiceJson(tp, i));
            }
        }
        if (secret != null) {
            tp.status = CONFIRMED;
        }
        return ok(new JSONObject().fluentPut("skssq", tp.period).fluentPut("successNum", selected.size())
                .fluentPut("deductTax", tax).fluentPut("invoices", selected).fluentPut("createTjbbStatus", tp.status));
    }

    private JSONObject changeStatus(Taxpayer tp, boolean allowed, String to, String refusal) {
        if (!allowed) {
            return fail("1007", refusal);
        }
        tp.status = to;
        // Each accepted change also uses up a batch number.
        return ok(statistics(tp).fluentPut("batchNo", "PT" + (++batches)).fluentPut("operateTime", now()));
    }

    /** Records a batch whole or not at all: one invoice refused refuses the batch, as the module counts its answer. */
    private JSONObject recorded(Taxpayer tp, JSONObject req) {
        boolean revoke = "recorded_revoke".equals(req.getString("operateType"));
        JSONArray failList = new JSONArray();
        Map<Invoice, String> states = new LinkedHashMap<>();
        for (Object o : req.getJSONArray("invoices")) {
            JSONObject inv = (JSONObject) o;
            Invoice i = tp.invoices.get(inv.getString("invoiceCode") + inv.getString("invoiceNo"));
            if (i == null || revoke && i.recorded == null) {
                failList.add(inv.fluentPut("reason", i == null ? "税局无此发票" : "发票未入账"));
            } else {
                // Each invoice may name its own next status; the default is "02".
                states.put(i, revoke ? "06" : inv.getString("nextEntryMarkStatus") == null ? "02" : inv.getString("nextEntryMarkStatus"));
            }
        }
        if (!failList.isEmpty()) {
            return fail("1008", "部分发票入账失败").fluentPut("data", new JSONObject().fluentPut("failList", failList));
        }
        states.forEach((i, state) -> i.recorded = state);
        return ok(new JSONObject().fluentPut("operateTime", now()));
    }

    /**
     * The header data of the invoices meeting a download request: deductFlag "1"/"2" those selected in taxPeriod (yyyyMM,
     * else the current period) with deductionPurpose ("-1" any); otherwise those dated startTime..endTime, "0" unselected only.
     */
    private JSONObject download(Taxpayer tp, JSONObject req) {
        String flag = req.getString("deductFlag"), purpose = req.getString("deductionPurpose"), type = req.getString("invoiceType");
        String period = isBlank(req.getString("taxPeriod")) ? tp.period : req.getString("taxPeriod");
        boolean selected = "1".equals(flag) || "2".equals(flag);
        JSONArray list = new JSONArray();
        for (Invoice i : tp.invoices.values()) {
            // With deductFlag "1" or "2", a blank or "-1" purpose matches any purpose; otherwise
            // dates compare as yyyy-MM-dd strings, both ends included.
            boolean match = selected ? period.equals(i.period) && (isBlank(purpose) || "-1".equals(purpose) || purpose.equals(i.purpose))
                    : !("0".equals(flag) && i.purpose != null) && i.date.compareTo(req.getString("startTime")) >= 0
                            && i.date.compareTo(req.getString("endTime")) <= 0;
            if (match && (isBlank(type) || type.equals(i.type))) {
                // Unselected invoices are marked "0" here, where invoiceJson alone would give "1".
                list.add(i.purpose == null ? invoiceJson(tp, i).fluentPut("authenticateFlag", "0") : invoiceJson(tp, i));
            }
        }
        return ok(list);
    }

    /** The current period's statistics: deductible invoices selected, by invoice type. */
    private JSONObject statistics(Taxpayer tp) {
        JSONObject data = new JSONObject().fluentPut("taxPeriod", tp.period).fluentPut("skssq", tp.period);
        data.put("updateTime", now());
        data.put("createTjbbStatus", tp.status);
        data.put("isAllowQxTj", String.valueOf(!UN_CREATE.equals(tp.status)));
        data.put("isAllowQrtj", String.valueOf(CREATED.equals(tp.status)));
        data.put("isAllowGxInvoice", String.valueOf(UN_CREATE.equals(tp.status)));
        data.put("tjxx", rows(tp, i -> tp.period.equals(i.period) && "1".equals(i.purpose)));
        data.put("lqTotalNum", tp.invoices.values().stream().filter(i -> tp.period.equals(i.period) && "1".equals(i.purpose)).count());
        data.put("isFinish", "true");
        return data;
    }

    private JSONArray rows(Taxpayer tp, Predicate<Invoice> which) {
        // A TreeMap orders the rows by invoice type code; types with no matching invoice get no
        // row.
        Map<String, JSONObject> byType = new TreeMap<>();
        for (Invoice i : tp.invoices.values()) {
            if (which.test(i)) {
                JSONObject row = byType.computeIfAbsent(i.type, t -> new JSONObject().fluentPut("invoiceType", t)
                        .fluentPut("deductibleNum", 0).fluentPut("deductibleAmount", BigDecimal.ZERO).fluentPut("deductibleTax", BigDecimal.ZERO));
                row.put("deductibleNum", row.getIntValue("deductibleNum") + 1);
                row.put("deductibleAmount", row.getBigDecimal("deductibleAmount").add(i.amount));
                row.put("deductibleTax", row.getBigDecimal("deductibleTax").add(i.tax));
            }
        }
        return new JSONArray(new ArrayList<>(byType.values()));
    }

    private JSONObject invoiceJson(Taxpayer tp, Invoice i) {
        return new JSONObject().fluentPut("invoiceType", i.type).fluentPut("invoiceCode", i.code).fluentPut("invoiceNo", i.no)
                .fluentPut("invoiceDate", i.date).fluentPut("invoiceAmount", i.amount).fluentPut("effectiveTaxAmount", i.tax)
                .fluentPut("invoiceStatus", "0").fluentPut("selectTime", i.selectTime).fluentPut("deductionPurpose", i.purpose)
                .fluentPut("authenticateFlag", i.period != null && confirmed(tp, i.period, i.purpose) ? "2" : "1");
    }

    /** A past period is declared, so confirmed; the current one as its table (drawback: its own confirmation) says. */
    private static boolean confirmed(Taxpayer tp, String period, String purpose) {
        // Periods compare as yyyyMM strings, so any earlier period counts as confirmed.
        return period.compareTo(tp.period) < 0 || ("3".equals(purpose) ? tp.drawbackConfirmed.contains(period) : CONFIRMED.equals(tp.status));
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static JSONObject ok(Object data) {
        return new JSONObject().fluentPut("errcode", "0000").fluentPut("description", "成功").fluentPut("data", data);
    }

    private static JSONObject fail(String code, String description) {
        return new JSONObject().fluentPut("errcode", code).fluentPut("description", description);
    }
}
