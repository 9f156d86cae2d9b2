/*
 * Exercises PermissionUtils against the PermissionServiceHelper stub, which records grants per
 * user, organisation, form and permission item. The plugin's opened view supplies the form, and
 * the request context supplies the user and organisation, so a grant counts only when all of these
 * match. The tests cover three checks: the throwing check used before actions, the boolean check
 * over several items, and the list of organisations a user may act in.
 */
package kd.imc.rim.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.stub.FormView;
import kd.imc.rim.common.constant.RimPermItemEnum;

class PermissionUtilsTest {

    /**
     * An anonymous subclass is enough here, because only setView and getView are used.
     */
    private final AbstractFormPlugin plugin = new AbstractFormPlugin() {
    };

    /**
     * Grants are held in the stub's shared state, so they are cleared and a fresh view is opened
     * before each test.
     */
    @BeforeEach
    void view() {
        PermissionServiceHelper.clear();
        plugin.setView(FormView.open("rim_ready_dudect_select"));
    }

    @Test
    void aMissingPermissionStopsTheActionAndAGrantedOneLetsItRun() {
        long user = RequestContext.get().getCurrUserId();
        long org = RequestContext.get().getOrgId();
        String submit = RimPermItemEnum.RIM_LIST_SUBMIT.getPermId();
        // The grant is for another organisation (org + 1), so the check for the current
        // organisation still fails.
        PermissionServiceHelper.grant(user, org + 1, "rim_ready_dudect_select", submit);
        KDBizException e = assertThrows(KDBizException.class,
                () -> PermissionUtils.checkPermission(plugin, RimPermItemEnum.RIM_LIST_SUBMIT, "submit"));
        // The refusal is a KDBizException carrying a user-facing message, so the caller's action
        // stops at the check instead of continuing.
        assertEquals("没有“提交预勾选”的操作权限，请联系管理员授权。", e.getMessage());
        PermissionServiceHelper.grant(user, org, "rim_ready_dudect_select", submit);
        PermissionUtils.checkPermission(plugin, RimPermItemEnum.RIM_LIST_SUBMIT, "submit");
    }

    @Test
    void anyOfSeveralItemsIsEnoughAndAllOrgGrantsAreNotListed() {
        PermissionServiceHelper.grant(1L, 5L, "rim_invoice", "b");
        // Holding either of the items, here "b", is enough in organisation 5. Organisation 6 has
        // no grant, so the check is false.
        assertTrue(PermissionUtils.checkPermission("1", 5L, "rim_invoice", new String[]{"a", "b"}));
        assertFalse(PermissionUtils.checkPermission("1", 6L, "rim_invoice", new String[]{"a", "b"}));
        HasPermOrgResult some = PermissionUtils.getAllPermOrgs(plugin.getView(), "rim_invoice", "b");
        assertFalse(some.hasAllOrgPerm());
        assertEquals(List.of(5L), some.getHasPermOrgs());
        // While only organisation 5 was granted, the result listed exactly that organisation. A
        // grant on ALL_ORGS switches hasAllOrgPerm to true.
        PermissionServiceHelper.grant(1L, PermissionServiceHelper.ALL_ORGS, "rim_invoice", "b");
        assertTrue(PermissionUtils.getAllPermOrgs(plugin.getView(), "rim_invoice", "b").hasAllOrgPerm());
    }
}
