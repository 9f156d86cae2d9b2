/*
 * Static helpers that the deduction plugin tests call to build their world. start() empties the
 * Store, starts a TaxPlatform and records its URL as a rim_config setting, so it must run before
 * config, org, invoice or save, because the clear would wipe their records. Records go straight
 * into the Store, so the forms later find them by id. The two licence helpers replay the
 * data-binding events on a refused view, tick and await poll for work that runs off the test
 * thread, and pdf builds document bytes.
 */
package kd.imc.rim.formplugin.deduction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.function.BooleanSupplier;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;
import kd.imc.rim.common.utils.DateUtils;
import taxplatform.TaxPlatform;

/** Shared by the plugin tests: the tax platform stand-in, settings, orgs, invoices, records, PDF files, and opening behind the licence check. */
public final class DeductFixture {
    /**
     * Both values are computed once, when the class loads, as the first day of the current month
     * and its yyyyMM text, so a run that crosses a month boundary keeps the month it started in.
     */
    static final Date PERIOD = DateUtils.getFirstDateOfMonth(new Date());
    static final String PERIOD_TEXT = new SimpleDateFormat("yyyyMM").format(PERIOD);

    private DeductFixture() {
    }

    /** A clean store and a started platform the module's setting points at. */
    public static TaxPlatform start() throws IOException {
        // Clearing comes before config so that the URL setting written next survives, while
        // records saved by an earlier test do not.
        Store.clear();
        TaxPlatform platform = TaxPlatform.start();
        config("rim_config", "tax_platform_url", platform.url());
        return platform;
    }

    /**
     * Every call creates and saves a new imc_config record and never looks up an existing one with
     * the same type and key. The tests use it both for rim_config switches and for the
     * rim_deduct_channel value of a tax number.
     */
    public static void config(String type, String key, String value) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("imc_config");
        config.set("type", type);
        config.set("key", key);
        config.set("value", value);
        Store.save("imc_config", config);
    }

    /** An org (bos_org) with its tax data (bdm_org) under the same id. */
    public static long org(String name, String taxNo, Long parent, Long taxOrg) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("name", name);
        Store.save("bos_org", org);
        DynamicObject tax = BusinessDataServiceHelper.newDynamicObject("bdm_org");
        // bos_org is saved first so it has a primary key, and copying that key means
        // Store.byId("bdm_org", id) finds the tax data with the same id the caller holds.
        tax.set("id", org.getPkValue());
        tax.set("name", name);
        tax.set("tax_no", taxNo);
        tax.set("parent", parent == null ? null : Store.byId("bos_org", parent));
        tax.set("tax_org", taxOrg == null ? null : Store.byId("bos_org", taxOrg));
        Store.save("bdm_org", tax);
        return org.getLong("id");
    }

    /** An invoice of the pool in the current period; flag/purpose/transport as the pre-selection left them. */
    public static long invoice(long org, String taxNo, long type, String no, String flag, String purpose, String transport, String tax) {
        DynamicObject invoiceType = BusinessDataServiceHelper.newDynamicObject("bd_invoice_type");
        invoiceType.set("id", type);
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
        invoice.set("serial_no", "S" + no);
        invoice.set("invoice_type", invoiceType);
        invoice.set("invoice_code", "033001");
        invoice.set("invoice_no", no);
        invoice.set("invoice_date", DateUtils.stringToDate("2026-02-01", "yyyy-MM-dd"));
        invoice.set("total_tax_amount", new BigDecimal(tax));
        invoice.set("effective_tax_amount", new BigDecimal(tax));
        invoice.set("buyer_tax_no", taxNo);
        invoice.set("org", Store.byId("bos_org", org));
        invoice.set("invoice_status", "0");
        invoice.set("authenticate_flag", flag);
        invoice.set("deduction_purpose", purpose);
        invoice.set("transport_deduction", transport);
        invoice.set("tax_period", PERIOD);
        invoice.set("createtime", new Date());
        Store.save("rim_invoice", invoice);
        return invoice.getLong("id");
    }

    /** Opens a licensed form: the licence refuses it, so the events after the open are fired here. */
    public static FormView openBehindLicence(FormShowParameter parameter, FormView parent) {
        // Opens the form with FormView.open and then hands the view to behindLicence.
        return behindLicence(FormView.open(parameter, parent));
    }

    /** A licensed form a page opened: the licence refused it, so the events after the open are fired here. */
    public static FormView behindLicence(FormView view) {
        // The refusal left the view closed, so the flag is reset first; without it, tests that
        // later assert view.closed would see true before the form ever closes itself.
        view.closed = false;
        // Each plugin gets all three events in this order before the next plugin gets any, and
        // each event gets a fresh EventObject whose source is the view.
        for (AbstractFormPlugin p : view.getPlugins()) {
            p.afterCreateNewData(new EventObject(view));
            p.beforeBindData(new EventObject(view));
            p.afterBindData(new EventObject(view));
        }
        return view;
    }

    /** The page's script ticks the progress (custom event dialogProcess) until the page stops it (up to 10 s). */
    static void tick(FormView view) throws InterruptedException {
        // The loop stops as soon as view.loading is null, or after 200 rounds of 50 ms, which is
        // 10 s. A timeout returns quietly, so a stuck page shows up only in the caller's next
        // assertion.
        for (int i = 0; i < 200 && view.loading != null; i++) {
            view.customEvent("progressbarap", "dialogProcess", "");
            Thread.sleep(50);
        }
    }

    /** Waits (up to 10 s) for work on a pool thread. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Same bound of 200 × 50 ms; the supplier is checked before each sleep, so work already
        // done costs no wait, and a timeout does not throw.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    /** Saves a new record of the entity with these name/value pairs. */
    public static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        Store.save(entity, obj);
        return obj;
    }

    /** A PDF whose pages carry these lines of text, as the invoice cloud reads an uploaded or scanned file. */
    public static byte[] pdf(String... pages) throws IOException {
        // Each argument becomes one page, and each page splits its text on "\n" into lines that
        // start at (50, 700) and step down by the 14-point leading. The standard Helvetica font
        // only encodes WinAnsi characters, so PDFBox throws on text outside that set.
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String text : pages) {
                PDPage page = new PDPage();
                doc.addPage(page);
                // The content stream is closed at the end of each page, before doc.save, so every
                // page's drawing is complete when the document is written.
                try (PDPageContentStream s = new PDPageContentStream(doc, page)) {
                    s.beginText();
                    s.setFont(PDType1Font.HELVETICA, 11);
                    s.setLeading(14);
                    s.newLineAtOffset(50, 700);
                    for (String line : text.split("\n")) {
                        s.showText(line);
                        s.newLine();
                    }
                    s.endText();
                }
            }
            // The bytes are taken inside the try block, while the document is still open; both
            // resources close after the return value has been built.
            doc.save(out);
            return out.toByteArray();
        }
    }
}
