/*
 * Tests the ticket pool's template export. Up to a hundred invoices are written into an xlsx in
 * the temporary file cache and offered as a URL. More than a hundred are exported in the
 * background into a bdm_download_center record with an attachment. An empty list and a selection
 * above the configured maximum are both refused. setUp clears the store and permissions, grants
 * VIEW and DERIVE on all orgs, and gives the org the number ORG1, which the export writes in the
 * first column of each row.
 */
package kd.imc.rim.formplugin.query.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.stub.ListView;
import kd.bos.stub.Store;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.formplugin.deduction.DeductFixture;
import kd.imc.rim.formplugin.query.InvoiceListFixture;

class TemplateExportOperateServiceTest {
    private long org;

    @BeforeEach
    void setUp() {
        Store.clear();
        PermissionServiceHelper.clear();
        InvoiceListFixture.grant(InvoiceListFixture.VIEW, PermissionServiceHelper.ALL_ORGS);
        InvoiceListFixture.grant(InvoiceListFixture.DERIVE, PermissionServiceHelper.ALL_ORGS);
        org = DeductFixture.org("总部", "T1", null, null);
        DynamicObject bosOrg = Store.byId("bos_org", org);
        // The org number is set so that the first cell of each exported row can be asserted as
        // ORG1.
        bosOrg.set("number", "ORG1");
        Store.save("bos_org", bosOrg);
    }

    private long invoice(long type, String no) {
        // Every invoice gets tax number T1 and deductible tax 13.00; the type decides the sheet,
        // with type 4 going to the VAT sheet and type 26 to the electric sheet in the first test.
        return DeductFixture.invoice(org, "T1", type, no, "0", null, null, "13.00");
    }

    private static String cell(Sheet sheet, int row, int col) {
        // Row and column are zero-based POI indexes; a missing row or cell fails with an
        // exception, as does a cell that does not hold a string.
        return sheet.getRow(row).getCell(col).getStringCellValue();
    }

    @Test
    void upToAHundredInvoicesOpenAsAWorkbookFilledFromTheTemplate() throws Exception {
        invoice(4L, "6001");
        invoice(26L, "6002");
        // The fixture's rows carry serial_no "S" plus the number, as S6001 on the VAT sheet shows,
        // so this detail with serial S6002 belongs to invoice 6002 and adds its two goods lines.
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("rim_inv_electric");
        detail.set("serial_no", "S6002");
        for (String goods : new String[] {"办公用品", "打印纸"}) {
            detail.getDynamicObjectCollection("items").addNew().set("goods_name", goods);
        }
        Store.save("rim_inv_electric", detail);

        // nothing selected: the invoices the list shows
        ListView list = InvoiceListFixture.open("ticket_pool", 0L, null, null);
        list.itemClick("toolbarap", "template_export");
        String url = list.urls.get(0);
        // The file name is the pool's name, today's date as yyyy-MM-dd and the template-export
        // suffix.
        assertTrue(url.endsWith("发票池_" + DateUtils.format(new Date(), "yyyy-MM-dd") + "_模板导出.xlsx"), url);
        assertTrue(PermissionServiceHelper.TEMP_FILE_GRANTS.get(url).endsWith("|rim_invoice|4730fc9f000004ae"));
        try (Workbook wb = WorkbookFactory.create(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            assertEquals(Arrays.asList("全票池引入", "增值税发票", "电子发票"),
                    IntStream.range(0, wb.getNumberOfSheets()).mapToObj(wb::getSheetName).collect(java.util.stream.Collectors.toList()));
            Sheet vat = wb.getSheet("增值税发票");
            // Data rows start at index 4, and row 2 holds field keys, so column 17 carries
            // serial_no in the header and S6001 in the data; the date is written as digits without
            // separators.
            assertEquals(Arrays.asList("ORG1", "6001", "20260201", "正常", "serial_no", "S6001"),
                    Arrays.asList(cell(vat, 4, 0), cell(vat, 4, 3), cell(vat, 4, 4), cell(vat, 4, 11), cell(vat, 2, 17), cell(vat, 4, 17)));
            Sheet electric = wb.getSheet("电子发票");
            // The electric sheet gets one row per goods line, so invoice 6002 fills rows 4 and 5,
            // each repeating its number.
            assertEquals(Arrays.asList("6002", "办公用品", "6002", "打印纸"),
                    Arrays.asList(cell(electric, 4, 1), cell(electric, 4, 5), cell(electric, 5, 1), cell(electric, 5, 5)));
        }
    }

    @Test
    void moreThanAHundredGoToTheDownloadCentre() throws Exception {
        ListView list = InvoiceListFixture.open("ticket_pool", 0L, null, null);
        // Selects 101 new invoices numbered 70 to 7100, one more than the hundred that can be
        // exported in place.
        list.select(IntStream.range(0, 101).mapToObj(i -> (Object) invoice(4L, "7" + i)).toArray());
        list.itemClick("toolbarap", "template_export");
        assertEquals("发票数据导出处理中，由于数据量较大，您可以前往下载中心查看进度", list.confirmMessage);
        // The background export marks the download centre record with handlestate "2" when done;
        // center() answers an empty object until the record exists, so the poll reads null rather
        // than failing.
        DeductFixture.await(() -> "2".equals(center().getString("handlestate")));
        DynamicObject center = center();
        assertEquals(101, center.getDynamicObjectCollection("invoice_detail").size());
        String path = center.getDynamicObjectCollection("file_detail").get(0).getString("detail_url");
        try (Workbook wb = WorkbookFactory.create(FileServiceFactory.getAttachmentFileService().getInputStream(path))) {
            // lastRowNum is zero-based, so the row count is 4 header rows + 101 data rows = 105.
            assertEquals(4 + 101, wb.getSheet("增值税发票").getLastRowNum() + 1);
        }
        // Answering Yes to the notice opens the download centre list.
        list.answer(MessageBoxResult.Yes);
        assertEquals("bdm_download_center", ((ListShowParameter) list.lastChild.getFormShowParameter()).getBillFormId());
    }

    private static DynamicObject center() {
        List<DynamicObject> rows = Store.load("bdm_download_center", null);
        // Only the first download centre row is read, since each test starts from a cleared store
        // and makes at most one export.
        return rows.isEmpty() ? new DynamicObject() : rows.get(0);
    }

    @Test
    void nothingToExportOrTooManySelectedIsRefused() {
        ListView list = InvoiceListFixture.open("ticket_pool", 0L, null, null);
        list.itemClick("toolbarap", "template_export");
        // The maximum is lowered to 1 only after the empty export, so selecting two invoices then
        // exceeds it and gives the error that names the limit.
        DeductFixture.config("rim_config", "export_ticket_pool_maxsize", "1");
        list.select(invoice(4L, "8001"), invoice(4L, "8002"));
        list.itemClick("toolbarap", "template_export");
        assertEquals(Arrays.asList("tip: 暂无可导出的数据。", "error: 单次最多导出发票:1"), list.notifications);
    }
}
