/*
 * Helper for InvoiceListPluginTest. It opens the rim_invoice list with querytype, invoicetype and
 * filters custom params under an optional parent, and grants permission items to the context user
 * so tests decide which orgs the list may use.
 */
package kd.imc.rim.formplugin.query;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.ListView;

/** Opens the invoice list (bos_list of rim_invoice, shown through InvoiceListPlugin) as the pages that show it do. */
public final class InvoiceListFixture {
    /**
     * Permission item ids passed to grant; the tests use VIEW for the list's org permission and
     * DERIVE for template_export.
     */
    public static final String VIEW = "47150e89000000ac";
    public static final String DERIVE = "1O2SPYDXPUDW";

    private InvoiceListFixture() {
    }

    public static ListView open(String queryType, Object invoiceType, JSONObject filters, FormView parent) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("rim_invoice");
        p.setCaption("发票池");
        p.setCustomParam("querytype", queryType);
        p.setCustomParam("invoicetype", invoiceType);
        p.setCustomParam("filters", filters);
        // parent may be null for a top-level list; for a ListShowParameter the stub returns a
        // ListView.
        return (ListView) FormView.open(p, parent);
    }

    /** The current user holds the permission item on rim_invoice in these orgs (0: every org). */
    public static void grant(String permItem, long... orgs) {
        for (long org : orgs) {
            // The context user id is a string and is parsed to long; passing no orgs grants
            // nothing.
            PermissionServiceHelper.grant(Long.parseLong(RequestContext.get().getUserId()), org, "rim_invoice", permItem);
        }
    }
}
