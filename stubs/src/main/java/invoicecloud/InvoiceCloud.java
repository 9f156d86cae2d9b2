// Stand-in for the invoice cloud: recognition of uploaded invoice files and the invoice check against the invoices it holds.
package invoicecloud;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A loopback HTTP server. POST /recognition {fileName, file (base64)} reads each page of a PDF and answers the
 * invoice fields printed on it ("Code: …" or "发票代码：…" lines), a sale-list page, or a page error; any other file
 * is unreadable. POST /check {invoiceCode, invoiceNo, invoiceDate, amount, checkCode} answers the full invoice
 * the cloud holds, "1001" when it holds none, "1002" when a given value differs. POST /config answers its settings. Answers are {errcode, description, data}.
 */
public final class InvoiceCloud {
    private static final Pattern FIELD = Pattern.compile("(?m)^\\s*([^:：\\n]+?)\\s*[:：]\\s*(.*?)\\s*$");
    private static final Map<String, String> LABELS = Map.ofEntries(Map.entry("type", "invoiceType"),
            Map.entry("发票类型", "invoiceType"), Map.entry("code", "invoiceCode"), Map.entry("发票代码", "invoiceCode"),
            Map.entry("no", "invoiceNo"), Map.entry("发票号码", "invoiceNo"), Map.entry("date", "invoiceDate"),
            Map.entry("开票日期", "invoiceDate"), Map.entry("amount", "invoiceAmount"), Map.entry("金额", "invoiceAmount"),
            Map.entry("tax", "totalTaxAmount"), Map.entry("税额", "totalTaxAmount"), Map.entry("total", "totalAmount"),
            Map.entry("价税合计", "totalAmount"), Map.entry("check code", "checkCode"), Map.entry("校验码", "checkCode"));
    private static final String SALE_LIST = "(?i)sales list|销货清单";

    private final Map<String, JSONObject> invoices = new ConcurrentHashMap<>();
    private final HttpServer server;

    private InvoiceCloud(HttpServer server) {
        this.server = server;
    }

    /** Starts the cloud on a free loopback port. */
    public static InvoiceCloud start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        InvoiceCloud cloud = new InvoiceCloud(server);
        server.createContext("/", cloud::handle);
        server.start();
        return cloud;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** An invoice the tax bureau issued, as the check answers it (invoiceType is the cloud's type code). */
    public void issue(JSONObject invoice) {
        invoices.put(invoice.getString("invoiceCode") + "_" + invoice.getString("invoiceNo"), invoice);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            JSONObject body = JSONObject.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            answer = "/recognition".equals(path) ? recognize(body) : "/check".equals(path) ? check(body)
                    : "/config".equals(path) ? config() : answer("9404", "no such call " + path);
        } catch (RuntimeException e) {
            answer = answer("9999", e.toString());
        }
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject answer(String errcode, String description) {
        JSONObject answer = new JSONObject();
        answer.put("errcode", errcode);
        answer.put("description", description);
        return answer;
    }

    private JSONObject recognize(JSONObject body) {
        String name = body.getString("fileName");
        JSONArray pages = new JSONArray();
        try (PDDocument document = PDDocument.load(Base64.getDecoder().decode(body.getString("file")))) {
            PDFTextStripper stripper = new PDFTextStripper();
            for (int i = 1; i <= document.getNumberOfPages(); i++) {
                stripper.setStartPage(i);
                stripper.setEndPage(i);
                pages.add(page(i, stripper.getText(document)));
            }
        } catch (IOException | IllegalArgumentException e) {
            return answer("2001", "文件“" + name + "”无法识别");
        }
        JSONObject answer = answer("0000", "识别成功");
        answer.put("data", pages);
        return answer;
    }

    private static JSONObject page(int index, String text) {
        JSONObject fields = new JSONObject(true);
        Matcher m = FIELD.matcher(text);
        while (m.find()) {
            String key = LABELS.get(m.group(1).toLowerCase());
            if (key != null && !m.group(2).isEmpty()) {
                fields.put(key, m.group(2));
            }
        }
        JSONObject page = new JSONObject(true);
        page.put("pageIndex", index);
        if (!fields.containsKey("invoiceNo")) {
            page.putAll(answer("2002", "第" + index + "页未识别到发票"));
        } else if (Pattern.compile(SALE_LIST).matcher(text).find()) {
            page.put("saleList", fields);
        } else {
            page.put("invoice", fields);
        }
        return page;
    }

    /** The cloud's global settings: baseUrl, its own address, under which its mobile pages are served. */
    private JSONObject config() {
        JSONObject answer = answer("0000", "成功");
        answer.put("data", new JSONObject(Map.of("baseUrl", url())));
        return answer;
    }

    private JSONObject check(JSONObject body) {
        JSONObject held = invoices.get(body.getString("invoiceCode") + "_" + body.getString("invoiceNo"));
        if (held == null) {
            return answer("1001", "查无此票");
        }
        String checkCode = body.getString("checkCode");
        BigDecimal amount = body.getBigDecimal("amount");
        if (!digits(held.getString("invoiceDate")).equals(digits(body.getString("invoiceDate")))
                || amount != null && amount.compareTo(held.getBigDecimal("invoiceAmount")) != 0
                        && amount.compareTo(held.getBigDecimal("totalAmount")) != 0
                || checkCode != null && !checkCode.isEmpty() && !held.getString("checkCode").endsWith(checkCode)) {
            return answer("1002", "发票信息不一致");
        }
        JSONObject answer = answer("0000", "查验成功");
        answer.put("data", held.clone());
        return answer;
    }

    private static String digits(String text) {
        return text == null ? "" : text.replaceAll("\\D", "");
    }
}
