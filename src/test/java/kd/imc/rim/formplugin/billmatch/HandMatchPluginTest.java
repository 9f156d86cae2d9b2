/*
 * Drives the manual bill-matching dialog rim_hand_match through the FormView stub. A parent view
 * opens the dialog with invoice and stock-in data, and the custom control customcontrolap carries
 * operations in both directions. Assertions read four things: what the plugin last sent to the
 * control, notifications, saved rim_bill_match records, and the data returned to the parent. Each
 * test starts from an empty Store and permission stub and a saved rule weighting amount 50,
 * quantity 30 and name 20. degreeRule calls BillMatchDegreeUtil directly to pin down the scoring.
 */
package kd.imc.rim.formplugin.billmatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;
import kd.imc.rim.common.billmatch.utils.BillMatchDegreeUtil;
import kd.imc.rim.common.constant.RimPermItemEnum;

class HandMatchPluginTest {
    // 发票 S1：螺纹钢 + 折扣行，S2：螺栓；入库单 11：螺纹钢、螺栓，12：水泥
    private static final String S1 = "{serialNo:'S1',items:[{column:'1',goodsName:'*钢材*螺纹钢',amount:1000,quantity:10},"
            + "{column:'2',goodsName:'*钢材*螺纹钢',amount:-100,discountType:'1'}]}";
    /**
     * S2 has a single line, so once S1 is matched it is the only invoice still shown.
     */
    private static final String S2 = "{serialNo:'S2',items:[{column:'1',goodsName:'*五金*螺栓',amount:200,quantity:100}]}";
    /**
     * LINE1's amount of 900 equals S1's 1000 minus the 100 discount, while its quantity 10 covers
     * only the first line.
     */
    private static final String LINE1 = "{column:'1',orderId:'PO-9',materialName:'螺纹钢',amount:900,quantity:10}";
    private static final String LINE2 = "{column:'2',orderId:'PO-9',materialName:'螺栓',amount:200,quantity:100}";
    private static final String RK1 = "{instockBillId:'11',instockBillNo:'RK-001',items:[" + LINE1 + "," + LINE2 + "]}";
    /**
     * RK1_1 and RK1_2 are the two halves of stock-in bill 11, so tests can save one line of that
     * bill at a time.
     */
    private static final String RK1_1 = "{instockBillId:'11',instockBillNo:'RK-001',items:[" + LINE1 + "]}";
    private static final String RK1_2 = "{instockBillId:'11',instockBillNo:'RK-001',items:[" + LINE2 + "]}";
    private static final String RK2 = "{instockBillId:'12',instockBillNo:'RK-002',items:[{column:'1',orderId:'PO-7',materialName:'水泥',amount:500,quantity:5}]}";

    /**
     * The parent stays open under the dialog, so data returned on close can be read from
     * parent.received.
     */
    private FormView parent;
    private DynamicObject rule;

    @BeforeEach
    void setUp() {
        Store.clear();
        PermissionServiceHelper.clear();
        // The weights add up to 100, so the degree reads as a percentage.
        rule = BusinessDataServiceHelper.newDynamicObject("rim_bill_match_rule");
        rule.set("amount_weight", new BigDecimal(50));
        rule.set("quantity_weight", new BigDecimal(30));
        rule.set("name_weight", new BigDecimal(20));
        Store.save("rim_bill_match_rule", rule);
        parent = FormView.open("bos_portal");
    }

    /**
     * Opens the dialog under the parent with type "view" or "edit". The close callback names the
     * action "handmatch", which the parent receives on return.
     */
    private FormView open(String type) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("rim_hand_match");
        p.setCustomParam("data", JSON.parseObject("{type:'" + type + "',invoicesData:[" + S1 + "," + S2 + "],instockBill:[" + RK1 + "," + RK2 + "]}"));
        // The rule is passed by its primary key as text. A key with no record triggers the
        // missing-rule tip.
        p.setCustomParam("matchRule", String.valueOf(rule.getPkValue()));
        p.setCloseCallBack(new CloseCallBack("parent", "handmatch"));
        parent.showForm(p);
        return parent.lastChild;
    }

    /**
     * Grants the item to the current user in the current organisation on rim_hand_match, which is
     * the scope the dialog checks.
     */
    private static void grant(RimPermItemEnum item) {
        PermissionServiceHelper.grant(RequestContext.get().getCurrUserId(), RequestContext.get().getOrgId(), "rim_hand_match", item.getPermId());
    }

    /** 最近一次发给匹配控件的 {operate, data} */
    private static JSONObject sent(FormView view) {
        // Converts the control's data to JSON so that operate and data can be read. It reflects
        // only the last message sent.
        return (JSONObject) JSON.toJSON(((CustomControl) view.getControl("customcontrolap")).getData());
    }

    /** 控件回传的选中明细和匹配度 */
    private static String chosen(String invoices, String instock) {
        // The fixed matchingDegree of '95.00' lets the tests tell the degree reported by the
        // control apart from a recomputed one.
        return "{invoicesData:[" + invoices + "],instockBill:[" + instock + "],matchingDegree:'95.00'}";
    }

    /**
     * Flattens bills into "billId:column" pairs in order. For example, RK1 gives "11:1 11:2".
     */
    private static String keys(JSONArray bills, String idKey) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bills.size(); i++) {
            for (Object item : bills.getJSONObject(i).getJSONArray("items")) {
                sb.append(bills.getJSONObject(i).getString(idKey)).append(':').append(((JSONObject) item).getString("column")).append(' ');
            }
        }
        return sb.toString().trim();
    }

    @Test
    void openInViewModeHidesTheButtonsAndInitialisesTheWidget() {
        FormView dialog = open("view");
        // In view mode the save and finish buttons are hidden. In edit mode btnok is never
        // touched, so its entry below is null.
        assertEquals(Boolean.FALSE, dialog.visible.get("btnok"));
        assertEquals(Boolean.FALSE, dialog.visible.get("finish"));
        assertEquals("init", sent(dialog).getString("operate"));
        JSONObject title = sent(dialog).getJSONObject("data").getJSONObject("titleInfo");
        // The invoice amount includes the discount: 1000 - 100 + 200 = 1100. The stock-in count is
        // by line, 3, worth 900 + 200 + 500 = 1600.
        assertEquals("2 1100 3 1600", title.getString("invoiceCount") + " " + title.getString("invoiceAmount") + " "
                + title.getString("instockCount") + " " + title.getString("instockAmount"));
        assertNull(open("edit").visible.get("btnok"));
    }

    @Test
    void searchFiltersStockInByBillNoOrItemsByOrderAndMaterial() {
        FormView dialog = open("edit");
        // The bill number matches without regard to case, so "rk-002" finds RK-002 and only bill
        // 12 is returned.
        dialog.customEvent("customcontrolap", "search", "{searchValue:'rk-002'}");
        assertEquals("12:1", keys(sent(dialog).getJSONObject("data").getJSONArray("instockBill"), "instockBillId"));
        // A material name keeps only the matching line of bill 11. An empty search then restores
        // every line.
        dialog.customEvent("customcontrolap", "search", "{searchValue:'螺栓'}");
        assertEquals("11:2", keys(sent(dialog).getJSONObject("data").getJSONArray("instockBill"), "instockBillId"));
        dialog.customEvent("customcontrolap", "search", "{searchValue:''}");
        assertEquals("11:1 11:2 12:1", keys(sent(dialog).getJSONObject("data").getJSONArray("instockBill"), "instockBillId"));
    }

    @Test
    void countMatchComputesTheDegreeWithTheRuleAndShowsAMissingRule() {
        FormView dialog = open("edit");
        // 金额 1100 对 900 得 81.8182，数量 110 对 10 得 9.0909，名称 2 行中 1 行匹配得 50
        dialog.customEvent("customcontrolap", "countMatch", "{invoicesData:[" + S1 + "," + S2 + "],instockBill:[" + RK1_1 + "]}");
        assertEquals("countMatch", sent(dialog).getString("operate"));
        // The weighted sum is 81.8182 × 50% + 9.0909 × 30% + 50 × 20% = 40.9091 + 2.7273 + 10 =
        // 53.6364, rounded to 53.64.
        assertEquals(new BigDecimal("53.64"), sent(dialog).getJSONObject("data").getBigDecimal("matchingDegree"));
        // With a rule key that has no record, countMatch only shows a tip. Nothing new is sent, so
        // the control still holds 53.64.
        dialog.getFormShowParameter().setCustomParam("matchRule", "999");
        dialog.customEvent("customcontrolap", "countMatch", "{invoicesData:[" + S2 + "],instockBill:[" + RK1_2 + "]}");
        assertEquals(List.of("tip: 匹配规则不存在，请检查匹配规则设置。"), dialog.notifications);
        assertEquals(new BigDecimal("53.64"), sent(dialog).getJSONObject("data").getBigDecimal("matchingDegree"));
    }

    @Test
    void saveAndContinueStoresTheMatchRefreshesThenAManyToManyMatchGoesToTheParent() {
        grant(RimPermItemEnum.RIM_BILL_MATCH_HAND_SAVE);
        FormView dialog = open("edit");
        // With the save permission, clicking OK only asks the control for the chosen lines. The
        // record is written when the control answers with saveMatch.
        dialog.click("btnok");
        assertEquals("saveMatch", sent(dialog).getString("operate"));
        dialog.customEvent("customcontrolap", "saveMatch", chosen(S1, RK1_1));
        // Loading with a null filter returns every rim_bill_match record, and the first one is the
        // one just saved.
        DynamicObject match = Store.load("rim_bill_match", null).get(0);
        assertEquals("S1:1 11:1 1 95.00", match.getDynamicObjectCollection("invoice_entry").get(0).getString("serial_no") + ":"
                + match.getDynamicObjectCollection("invoice_entry").get(0).getString("column_no") + " "
                + match.getDynamicObjectCollection("instock_entry").get(0).getString("instock_bill_id") + ":"
                + match.getDynamicObjectCollection("instock_entry").get(0).getString("column_no") + " "
                + match.getString("match_type") + " " + match.getBigDecimal("match_degree"));
        assertEquals(1, match.getDynamicObjectCollection("invoice_entry").size());
        assertEquals(List.of("success: 保存成功。"), dialog.notifications);
        JSONObject left = sent(dialog).getJSONObject("data");
        assertEquals("refresh S2:1 11:2 12:1", sent(dialog).getString("operate") + " " + keys(left.getJSONArray("invoicesData"), "serialNo")
                + " " + keys(left.getJSONArray("instockBill"), "instockBillId"));
        // A one-to-one save keeps the dialog open and clears the loading state, so further matches
        // can be made.
        assertFalse(dialog.closed);
        assertNull(dialog.loading);

        // One invoice line against stock-in lines from two bills needs a confirmation before
        // anything happens.
        dialog.customEvent("customcontrolap", "saveMatch", chosen(S2, RK1_2 + "," + RK2));
        assertEquals("发票明细行和入库单明细行为多行匹配关系，请确认是否保存？", dialog.confirmMessage);
        // After Yes, no record is added (the count stays 1). The choice goes to the parent with
        // save flag 1 and degree 95.00, and the dialog closes.
        dialog.answer(MessageBoxResult.Yes);
        assertTrue(dialog.closed);
        Map<?, ?> back = (Map<?, ?>) parent.received.get(0).getReturnData();
        assertEquals("S2:1 11:2 12:1 1 95.00", keys((JSONArray) back.get("invoicesData"), "serialNo") + " "
                + keys((JSONArray) back.get("instockBill"), "instockBillId") + " " + back.get("save") + " " + back.get("finalMatchDegree"));
        assertEquals(1, Store.load("rim_bill_match", null).size());
    }

    @Test
    void saveNeedsThePermissionAChoiceAndLinesNotMatchedBefore() {
        FormView dialog = open("edit");
        dialog.click("btnok");
        // Without the permission the click is refused with an error, and the control is never
        // asked for lines, so its last operation stays init.
        assertTrue(dialog.notifications.remove(0).startsWith("error: 没有"));
        assertEquals("init", sent(dialog).getString("operate"));
        // An empty answer has no stock-in lines and is refused with a tip.
        dialog.customEvent("customcontrolap", "saveMatch", "{}");
        assertEquals(List.of("tip: 请选择对应的入库单明细后再匹配。"), dialog.notifications);
        dialog.customEvent("customcontrolap", "saveMatch", chosen(S1, RK1_1));
        FormView again = open("edit");
        again.customEvent("customcontrolap", "saveMatch", chosen(S1, RK1_2));
        assertEquals(List.of("tip: 发票S1第1行明细已匹配，不能重复匹配。"), again.notifications);
        assertEquals("init", sent(again).getString("operate"));
        assertNull(again.loading);
        assertEquals(1, Store.load("rim_bill_match", null).size());
    }

    @Test
    void finishReturnsTheChosenLinesWithoutDiscountsToTheParent() {
        FormView dialog = open("edit");
        // Finish has its own permission item, so the first click is refused with an error.
        dialog.click("finish");
        assertTrue(dialog.notifications.remove(0).startsWith("error: 没有"));
        grant(RimPermItemEnum.RIM_BILL_MATCH_HAND_FINISH);
        dialog.click("finish");
        assertEquals("finish", sent(dialog).getString("operate"));
        // Finish returns every chosen line except the discount line S1:2, together with all of
        // bill 11, with save flag 1. Nothing is stored.
        dialog.customEvent("customcontrolap", "finish", chosen(S1 + "," + S2, RK1));
        dialog.answer(MessageBoxResult.Yes);
        assertTrue(dialog.closed);
        Map<?, ?> back = (Map<?, ?>) parent.received.get(0).getReturnData();
        // The parent receives the action id that was set in the close callback.
        assertEquals("handmatch", parent.received.get(0).getActionId());
        assertEquals("S1:1 S2:1 11:1 11:2 1", keys((JSONArray) back.get("invoicesData"), "serialNo") + " "
                + keys((JSONArray) back.get("instockBill"), "instockBillId") + " " + back.get("save"));
        assertEquals(new BigDecimal("95.00"), back.get("finalMatchDegree"));
        assertTrue(Store.load("rim_bill_match", null).isEmpty());
    }

    @Test
    void degreeRule() {
        JSONObject data = new JSONObject();
        // 折扣行的负数金额计入合计、不计入名称；金额差在容差内得满分；名称去掉税收分类、不分大小写互相包含
        rule.set("amount_tolerance", new BigDecimal("0.5"));
        BillMatchDegreeUtil.realTimeMatch(JSON.parseArray("[" + S1.replace("螺纹钢'", "螺纹钢 HRB400'") + "]"),
                JSON.parseArray("[" + RK1_1.replace("900", "899.6").replace("螺纹钢", "螺纹钢 hrb400") + "]"), data, rule, false);
        assertEquals(new BigDecimal("100.00"), data.getBigDecimal("matchingDegree"));
        // 名称不符只得金额、数量两项
        BillMatchDegreeUtil.realTimeMatch(JSON.parseArray("[" + S2 + "]"), JSON.parseArray("[" + RK2.replace("500", "200").replace(":5}", ":100}") + "]"), data, rule, false);
        // S2 against bill 12, changed to amount 200 and quantity 100 but still cement, scores 50 +
        // 30 = 80.00.
        assertEquals(new BigDecimal("80.00"), data.getBigDecimal("matchingDegree"));
        // With every weight null or zero the rule cannot score, and realTimeMatch throws a
        // KDBizException even for empty input.
        rule.set("amount_weight", null);
        rule.set("quantity_weight", BigDecimal.ZERO);
        rule.set("name_weight", null);
        assertEquals("匹配规则未设置权重。", assertThrows(KDBizException.class,
                () -> BillMatchDegreeUtil.realTimeMatch(new JSONArray(), new JSONArray(), new JSONObject(), rule, false)).getMessage());
    }
}
