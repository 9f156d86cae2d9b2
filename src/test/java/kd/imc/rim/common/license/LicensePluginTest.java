/*
 * Checks that the form, list and bill licence base plugins each refuse to open a form when no
 * licence is present. Each probe would raise an "opened" tip in afterCreateNewData. For each probe
 * form id, the test expects a refusal mentioning the product licence, a closed view and no such
 * tip.
 */
package kd.imc.rim.common.license;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.stub.FormView;

class LicensePluginTest {

    /** Licensed plugins of each kind; opening must stop before any data is created. */
    public static class FormProbe extends LicenseFormPlugin {
        @Override
        public void afterCreateNewData(EventObject e) {
            getView().showTipNotification("opened");
        }
    }

    public static class ListProbe extends LicenseListPlugin {
        @Override
        public void afterCreateNewData(EventObject e) {
            getView().showTipNotification("opened");
        }
    }

    public static class BillProbe extends LicenseBillPlugin {
        @Override
        public void afterCreateNewData(EventObject e) {
            getView().showTipNotification("opened");
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"rim_license_form_probe", "rim_license_list_probe", "rim_license_bill_probe"})
    void withoutLicenceTheFormDoesNotOpen(String formId) {
        // The three ids run the same checks, one per probe kind.
        FormView view = FormView.open(formId);
        // refused holds the refusal message; it is null when the form opened normally.
        assertNotNull(view.refused);
        assertTrue(view.refused.contains("产品许可"));
        assertTrue(view.closed);
        // The tip would be recorded as "tip: opened", so its absence shows afterCreateNewData
        // never ran.
        assertFalse(view.notifications.contains("tip: opened"));
    }
}
