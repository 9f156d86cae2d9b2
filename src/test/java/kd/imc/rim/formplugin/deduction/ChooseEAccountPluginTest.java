/*
 * Drives the rim_choose_e_account_list dialog as a child of a bos_portal form. Its custom params
 * carry a taxNoInfos JSON keyed by tax number and an accountMap from AllEleAuthUtil, and its close
 * callback names choose_account_callback. setUp gives T1 two accounts, neither logged in, and
 * gives T2 a single account b1 that is already logged in, so each test can contrast a row that
 * needs login with one that does not. Tests cover the row contents, switching accounts, logging in
 * through receivelogin, and the checks choose makes before returning a JSON of specifiedAccount
 * per tax number to the parent.
 */
package kd.imc.rim.formplugin.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.stub.FormView;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.utils.AllEleAuthUtil;
import taxplatform.TaxPlatform;

class ChooseEAccountPluginTest {
    private TaxPlatform platform;
    private FormView parent;

    @BeforeEach
    void setUp() throws Exception {
        platform = DeductFixture.start();
        platform.addTaxpayer("T1", DeductFixture.PERIOD_TEXT, null);
        platform.addAccount("T1", "a1", "张三", true, false);
        platform.addAccount("T1", "a2", "李四", false, false);
        platform.addTaxpayer("T2", DeductFixture.PERIOD_TEXT, null);
        platform.addAccount("T2", "b1", "王五", false, false);
        // Only T2 gets a session here; T1's accounts stay offline, which is why row 0 starts with
        // receiveloginstatus "0" and row 1 with "1".
        new NewEtaxDeductService(null).login("T2", "b1", "x", null);
        parent = FormView.open("bos_portal");
    }

    @AfterEach
    void tearDown() {
        platform.stop();
    }

    /**
     * The tests address T1 as row 0 and T2 as row 1 of the dialog's entry grid.
     */
    private FormView openChooser() {
        JSONObject taxNoInfos = new JSONObject();
        taxNoInfos.put("T1", new JSONObject());
        taxNoInfos.put("T2", new JSONObject());
        Map<String, Object> params = new HashMap<>();
        params.put("taxNoInfos", taxNoInfos);
        // accountMap holds the accounts available for both tax numbers; the account combo in the
        // first test lists all three.
        params.put("accountMap", AllEleAuthUtil.getAllAvailableInputAccounts(Arrays.asList("T1", "T2")));
        FormShowParameter p = new FormShowParameter();
        p.setFormId("rim_choose_e_account_list");
        p.setCustomParams(params);
        // The close callback is how the parent receives the chosen accounts, which appear in
        // parent.received.
        p.setCloseCallBack(new CloseCallBack("parent", "choose_account_callback"));
        parent.showForm(p);
        return parent.lastChild;
    }

    @Test
    void oneRowPerTaxNoWithItsAccountsAndLiveLoginStatus() {
        FormView chooser = openChooser();
        List<?> items = ((EntryGrid) chooser.getControl("entryentity")).getFieldEdits().stream()
                .filter(f -> "account".equals(f.getKey())).map(f -> ((ComboEdit) f).getComboItems()).findFirst().get();
        // Three combo items, a1 and a2 for T1 plus b1 for T2, so the combo offers the accounts of
        // every tax number and not only those of the row.
        assertEquals(3, items.size());
        // Row 0 defaults to a1, the account registered with the flag set to true. It is not logged
        // in, so its login button is enabled.
        assertEquals("a1", chooser.getModel().getValue("account", 0));
        assertEquals("0", chooser.getModel().getValue("receiveloginstatus", 0));
        assertEquals(Boolean.TRUE, chooser.enabled.get("receivelogin#0"));
        assertEquals("b1", chooser.getModel().getValue("account", 1));
        assertEquals("1", chooser.getModel().getValue("receiveloginstatus", 1));
        // T2's row, already logged in with its only account, has its account cell disabled.
        assertEquals(Boolean.FALSE, chooser.enabled.get("account#1"));
    }

    @Test
    void pickingAnotherAccountRefillsTheRowAndChecksItsLogin() {
        FormView chooser = openChooser();
        // a2 is logged in after the dialog opened, so the status shown after the edit must come
        // from a fresh check rather than from values loaded at open.
        new NewEtaxDeductService(null).login("T1", "a2", "x", null);
        chooser.edit("account", "a2", 0);
        // isdefault follows the picked account, and a2 is not the default.
        assertEquals("0", chooser.getModel().getValue("isdefault", 0));
        assertEquals("1", chooser.getModel().getValue("receiveloginstatus", 0));
        // Picking b1, which belongs to T2, in T1's row shows status "0" even though b1 is online
        // for T2, so the check is made per tax number and account.
        chooser.edit("account", "b1", 0);
        assertEquals("0", chooser.getModel().getValue("receiveloginstatus", 0));
    }

    @Test
    void receiveloginLogsTheSelectedRowsAccountIn() {
        FormView chooser = openChooser();
        ((EntryGrid) chooser.getControl("entryentity")).selectRows(0);
        // receivelogin acts on the selected rows, here row 0, and logs a1 in on the platform.
        chooser.invokeOperation("receivelogin");
        assertTrue(platform.isOnline("T1", "a1"));
        assertEquals("1", chooser.getModel().getValue("receiveloginstatus", 0));
        // Once its account is logged in, the row's login button is disabled.
        assertEquals(Boolean.FALSE, chooser.enabled.get("receivelogin#0"));
        assertEquals("success: 登录成功。", chooser.notifications.get(0));
    }

    @Test
    void chooseNeedsALoggedInAccountPerTaxNoThenReturnsThem() {
        FormView chooser = openChooser();
        // Clearing row 0's account makes choose refuse with a tip.
        chooser.getModel().setValue("account", null, 0);
        chooser.click("choose");
        assertEquals("tip: 请为每个税号选择数电账号。", chooser.notifications.get(0));
        chooser.getModel().setValue("account", "a1", 0);
        // With an account chosen but not logged in, choose refuses again and names the account,
        // leaving the dialog open.
        chooser.click("choose");
        assertEquals("tip: 账号 a1 尚未登录，请先点击登录按钮完成登录后再确认。", chooser.notifications.get(1));
        assertFalse(chooser.closed);

        ((EntryGrid) chooser.getControl("entryentity")).selectRows(0);
        // After a1 is logged in, choose closes the dialog and hands the parent a JSON keyed by tax
        // number.
        chooser.invokeOperation("receivelogin");
        chooser.click("choose");
        assertTrue(chooser.closed);
        JSONObject returned = (JSONObject) parent.received.get(0).getReturnData();
        assertEquals("a1", returned.getJSONObject("T1").getString("specifiedAccount"));
        // T2 keeps b1, the account preselected for it when the dialog opened.
        assertEquals("b1", returned.getJSONObject("T2").getString("specifiedAccount"));
    }
}
