/*
 * Tests the deduction configuration form rim_deduct_config, which edits a filter on
 * rim_inv_electric through a FilterGrid and stores it as JSON in custom_config_tag. setUp empties
 * the Store before each test, and tearDown restores the request context's org because the last
 * test sets it to 0. Tests cover the generated number and the default filter, resetting the
 * defaults from two different controls, saving a trimmed condition and toggling recalc_his_data,
 * and a recalculation that runs on a worker and reports its result through a progress-bar dialog
 * event.
 */
package kd.imc.rim.formplugin.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterRow;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.FilterGrid;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;

class DeductConfigPluginTest {
    private final long contextOrg = RequestContext.get().getOrgId();

    @BeforeEach
    void setUp() {
        Store.clear();
    }

    @AfterEach
    void tearDown() {
        RequestContext.get().setOrgId(contextOrg);
    }

    private static List<String> compareIds(Map<String, Object> column) {
        // Reads a column's allowed compare types as their ids, so the tests can check which
        // operators each field offers.
        return ((List<?>) column.get("compareTypes")).stream().map(t -> ((CompareTypeDto) t).getId()).collect(Collectors.toList());
    }

    @Test
    void aNewConfigGetsItsNumberAndTheDefaultFilterInTheRestrictedGrid() {
        FormView view = FormView.open("rim_deduct_config");
        // The pattern allows FPY followed by exactly ten digits (eight plus two).
        assertTrue(((String) view.getModel().getValue("number")).matches("FPY\\d{8}\\d{2}"));
        FilterGrid grid = view.getControl("filtergridap");
        assertEquals("rim_inv_electric", grid.getEntityNumber());
        assertEquals(List.of("invoice_date", "items.goods_name", "saler_name", "remark", "travelerlist.traveler",
                "travelerlist.cardno", "travelerlist.transporttype", "special_type_mark"),
                grid.getFilterColumns().stream().map(c -> c.get("fieldName")).collect(Collectors.toList()));
        // The first two columns offer different operator sets, compared by id in the given order.
        assertEquals(List.of("67", "65", "19", "36", "21"), compareIds(grid.getFilterColumns().get(0)));
        assertEquals(List.of("67", "83", "59", "58", "9"), compareIds(grid.getFilterColumns().get(1)));
        // The default condition starts with 16 rows.
        assertEquals(16, grid.getFilterGridState().getFilterCondition().getFilterRow().size());
    }

    @Test
    void resetRestoresTheDefaultsFromTheButtonAndTheToolbar() {
        FormView view = FormView.open("rim_deduct_config");
        // custom_config_tag is cleared first, so the final check proves that reset fills it again.
        view.getModel().setValue("custom_config_tag", null);
        view.getModel().setValue("air_person_identity", "2");
        // Both the bar_reset button and the tbmain barreset item restore defaults, for example the
        // person identity back to "1".
        view.click("bar_reset");
        assertEquals("1", view.getModel().getValue("air_person_identity"));
        assertEquals(DateUtils.stringToDate("2019-04-01", "yyyy-MM-dd"), view.getModel().getValue("train_begin_date"));
        view.getModel().setValue("train_person_identity", "2");
        view.itemClick("tbmain", "barreset");
        assertEquals("1", view.getModel().getValue("train_person_identity"));
        assertTrue(((String) view.getModel().getValue("custom_config_tag")).contains("special_type_mark"));
    }

    @Test
    void saveStoresTheGridsConditionAndOffersTheRecalc() {
        FormView view = FormView.open("rim_deduct_config");
        FilterCondition condition = ((FilterGrid) view.getControl("filtergridap")).getFilterGridState().getFilterCondition();
        // Keeps only the first row of the default condition before saving.
        condition.getFilterRow().subList(1, condition.getFilterRow().size()).clear();
        assertTrue(view.invokeOperation("save").isSuccess());
        DynamicObject saved = Store.byId("rim_deduct_config", view.getModel().getValue("id"));
        FilterRow row = kd.bos.dataentity.serialization.SerializationUtils
                .fromJsonString(saved.getString("custom_config_tag"), FilterCondition.class).getFilterRow().get(0);
        assertEquals("invoice_date", row.getFieldName());
        // Splitting on fieldName gives one more piece than there are occurrences, so a result of 1
        // means the stored JSON holds just one row.
        assertEquals(1, saved.getString("custom_config_tag").split("fieldName").length - 1);
        assertEquals(Boolean.TRUE, view.visible.get("recalc_his_data"));
        // recalc_his_data is shown after saving, but it is hidden once ordinary_calc_rule is "2".
        view.edit("ordinary_calc_rule", "2", -1);
        assertEquals(Boolean.FALSE, view.visible.get("recalc_his_data"));
    }

    @Test
    void recalcRecomputesUnselectedInvoicesOnAWorkerAndReportsWhenDone() throws Exception {
        long org = DeductFixture.org("总部", "T1", null, null);
        // One invoice created through the same path the BatchDeduct tests use for an unselected
        // invoice, and one created the way the statistics tests create selected ones; only the
        // first should be recomputed.
        long fresh = DeductFixture.invoice(org, "T1", 26L, "1001", "0", null, null, "13.00");
        long selected = DeductFixture.invoice(org, "T1", 26L, "1002", "1", "1", null, "6.00");
        FormView view = FormView.open("rim_deduct_config");
        view.getModel().setValue("createorg", org);
        view.getModel().setValue("ordinary_calc_rule", "2");
        DynamicObject invoice = Store.byId("rim_invoice", fresh);
        // With total_amount 109.00, the recomputed effective tax becomes 9.00, that is 100.00 plus
        // 9.00, while the selected invoice keeps 6.00.
        invoice.set("total_amount", new BigDecimal("109.00"));
        Store.save("rim_invoice", invoice);
        view.invokeOperation("save");

        view.click("recalc_his_data");
        // The confirmation prompt states the invoice-date range the recalculation will cover.
        assertTrue(view.confirmMessage.startsWith("确认后将对开票日期在2026-01-01及以后"));
        view.answer(MessageBoxResult.Yes);
        // The batch number in the page cache is the key of the CacheHelper progress entry that the
        // worker updates.
        String batchNo = view.getPageCache().get("recalc_batch_no");
        // Polls until the worker has written finished true into the progress JSON.
        DeductFixture.await(() -> String.valueOf(CacheHelper.get("ordinary_recalc_progress:" + batchNo)).contains("\"finished\":true"));
        // Fires the progress bar's dialog event, which posts the summary and removes
        // recalc_batch_no from the page cache.
        view.customEvent("progressbar_rscontrol", "dialog", "{\"dialogId\":\"1\"}");
        assertEquals("success: 重算完成，共处理1张，成功1张。", view.notifications.get(0));
        assertEquals(new BigDecimal("9.00"), Store.byId("rim_invoice", fresh).getBigDecimal("effective_tax_amount"));
        assertEquals(new BigDecimal("6.00"), Store.byId("rim_invoice", selected).getBigDecimal("effective_tax_amount"));
        assertFalse(view.getPageCache().get("recalc_batch_no") != null);
    }

    @Test
    void recalcWithoutAnyOrgSaysSo() {
        // With org 0 there is no effective org, so recalc ends with a tip after the confirmation.
        RequestContext.get().setOrgId(0L);
        FormView view = FormView.open("rim_deduct_config");
        view.click("recalc_his_data");
        view.answer(MessageBoxResult.Yes);
        assertEquals("tip: 未获取到当前配置的生效组织。", view.notifications.get(0));
    }
}
