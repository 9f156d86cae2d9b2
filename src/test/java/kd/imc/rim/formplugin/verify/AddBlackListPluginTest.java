/*
 * Tests the add-blacklist dialog. OK with a company name returns the name to the opener under
 * action id addblacklist and closes the dialog. An empty name shows an error and keeps the dialog
 * open. A custom event named updateBuyerTaxNo caches the company name in the page cache, while an
 * event with no name leaves it unset.
 */
package kd.imc.rim.formplugin.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.stub.FormView;

class AddBlackListPluginTest {

    private FormView openFrom(FormView parent) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("rim_add_blacklist");
        // The close callback routes the dialog's returned data to the parent, where it lands in
        // parent.received.
        p.setCloseCallBack(new CloseCallBack("parent", "addblacklist"));
        parent.showForm(p);
        return parent.lastChild;
    }

    @Test
    void okReturnsTheCompanyToTheParentAndCloses() {
        FormView parent = FormView.open("bos_portal");
        FormView dialog = openFrom(parent);
        dialog.edit("company", "某某贸易有限公司", -1);
        dialog.click("btnok");
        assertTrue(dialog.closed);
        assertEquals("addblacklist", parent.received.get(0).getActionId());
        assertEquals("某某贸易有限公司", parent.received.get(0).getReturnData());
    }

    @Test
    void emptyCompanyShowsAnErrorAndKeepsTheDialogOpen() {
        FormView parent = FormView.open("bos_portal");
        FormView dialog = openFrom(parent);
        dialog.click("btnok");
        assertFalse(dialog.closed);
        assertTrue(parent.received.isEmpty());
        assertEquals(List.of("error: 企业名称不能为空"), dialog.notifications);
    }

    @Test
    void updateBuyerTaxNoCachesTheNameAndANamelessEventIsIgnored() {
        FormView dialog = FormView.open("rim_add_blacklist");
        // An event with a null name is ignored even though its payload carries a name.
        dialog.customEvent("company", null, "{\"name\":\"x\"}");
        assertNull(dialog.getPageCache().get("cacheBuyerName"));
        dialog.customEvent("company", "updateBuyerTaxNo", "{\"name\":\"某某贸易有限公司\",\"taxNo\":\"91330000\"}");
        assertEquals("某某贸易有限公司", dialog.getPageCache().get("cacheBuyerName"));
    }
}
