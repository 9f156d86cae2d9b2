/*
 * Finds the sales-list pages of an invoice by reading its code and number from rim_invoice by
 * serial number, then the rim_attach rows with that attach number and the sales-list category, and
 * shows each page as a picture row in saleslist_entryentity. The clickChange methods switch
 * between the sales-list area and the image area and swap the two links, so only the other choice
 * is offered. The init methods refill the table or check for pages and show the sales-list link
 * only when pages exist, with the image link hidden until the user switches.
 */
package kd.imc.rim.common.invoice.collector;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

/**
 * 查看发票时的销货清单：发票的销货清单页是附件 rim_attach（附件编号为“发票代码_发票号码”，类型为销货清单），
 * 在销货清单区域 saleslist_flex 的表格 saleslist_entryentity 中按页展示，与发票图片区域 invoice_flex_show 二选一
 */
public class InvoiceSalesListService {

    /**
     * Holds no state; everything lives in the view passed in.
     */
    private static final InvoiceSalesListService INSTANCE = new InvoiceSalesListService();

    private static final String SHOW_SALESLIST = "show_saleslist";

    private static final String SHOW_IMAGE = "show_image";

    private static final String SALESLIST_FLEX = "saleslist_flex";

    private static final String IMAGE_FLEX = "invoice_flex_show";

    private static final String ENTRY = "saleslist_entryentity";

    public static InvoiceSalesListService getInstance() {
        return INSTANCE;
    }

    /**
     * 单张发票的切换（控件带前缀 prefix）：key 为 show_saleslist 时展示销货清单，否则展示发票图片
     */
    public static void clickChange(String key, IFormView view, String prefix) {
        boolean saleList = SHOW_SALESLIST.equals(key);
        // Showing the list also shows the link back to the image, and the reverse, so the visible
        // link always offers the other view.
        view.setVisible(saleList, SALESLIST_FLEX, prefix + SHOW_IMAGE);
        view.setVisible(!saleList, IMAGE_FLEX, prefix + SHOW_SALESLIST);
    }

    /**
     * 混票卡片第 row 行的切换，同上
     */
    public static void clickChange(String key, int row, CardEntry cardEntry, IFormView view) {
        boolean saleList = SHOW_SALESLIST.equals(key);
        // Same swap for one card row; the two areas belong to the page and are shared by all rows,
        // and nothing here refills the table.
        cardEntry.setChildVisible(saleList, row, SHOW_IMAGE);
        cardEntry.setChildVisible(!saleList, row, SHOW_SALESLIST);
        view.setVisible(saleList, SALESLIST_FLEX);
        view.setVisible(!saleList, IMAGE_FLEX);
    }

    /**
     * 单张发票：页面缓存 list_serial_no 的发票，填好销货清单，有清单时显示“销货清单”链接
     */
    public void initSaleslist(IFormView view, String prefix) {
        // A missing list_serial_no key gives a blank serial number, an empty table and a hidden
        // link.
        boolean hasSaleList = fill(view.getPageCache().get("list_serial_no"), view) > 0;
        view.setVisible(hasSaleList, prefix + SHOW_SALESLIST);
        view.setVisible(Boolean.FALSE, prefix + SHOW_IMAGE);
    }

    /**
     * 按发票流水号填好销货清单
     */
    public void initSaleslist(String serialNo, IFormView view) {
        fill(serialNo, view);
    }

    /**
     * 混票卡片第 row 行：该发票有销货清单时显示“销货清单”链接
     */
    public void initShow(String serialNo, int row, IFormView view, CardEntry cardEntry) {
        cardEntry.setChildVisible(!getPageUrls(serialNo).isEmpty(), row, SHOW_SALESLIST);
        cardEntry.setChildVisible(false, row, SHOW_IMAGE);
    }

    private int fill(String serialNo, IFormView view) {
        IDataModel model = view.getModel();
        // Cleared first, so switching invoices never leaves the previous invoice's pages; each
        // page then gets one new row with its download URL.
        model.deleteEntryData(ENTRY);
        List<String> urls = getPageUrls(serialNo);
        for (String url : urls) {
            model.setValue("saleslist_picture", UrlServiceUtils.getDownloadUrl(url), model.createNewEntryRow(ENTRY));
        }
        return urls.size();
    }

    /**
     * 发票的销货清单页地址
     */
    private List<String> getPageUrls(String serialNo) {
        List<String> urls = new ArrayList<>();
        // A blank serial number skips the query and gives an empty list, as does a serial number
        // with no invoice.
        DynamicObject invoice = StringUtils.isBlank(serialNo) ? null : QueryServiceHelper.queryOne(InvoiceCollectService.INVOICE,
                "invoice_code,invoice_no", new QFilter("serial_no", "=", serialNo).toArray());
        if (invoice != null) {
            // For example code 123 and number 456 give the attach number 123_456.
            String attachNo = invoice.getString("invoice_code") + "_" + invoice.getString("invoice_no");
            for (DynamicObject page : QueryServiceHelper.query("rim_attach", "attach_url", new QFilter[] {
                    new QFilter("attach_no", "=", attachNo), new QFilter("attach_category", "=", InvoiceCollectPluginService.typeofsalerlist)})) {
                urls.add(page.getString("attach_url"));
            }
        }
        return urls;
    }
}
