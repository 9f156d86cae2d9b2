/*
 * Checks how DeductInvoiceTypeEnum maps a statistics row code to the invoice type codes the row
 * covers, and that code "21" counts as a customs invoice.
 */
package kd.imc.rim.common.constant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class DeductInvoiceTypeEnumTest {

    @Test
    void statisticsRowsGiveTheirInvoiceTypes() {
        // Row "2" covers only the special electronic type, and the purchase row covers 1, 3 and
        // 26.
        assertEquals(Collections.singletonList(InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode()),
                DeductInvoiceTypeEnum.getActualInvoiceTypes("2"));
        assertEquals(Arrays.asList(1L, 3L, 26L), DeductInvoiceTypeEnum.getActualInvoiceTypes(
                DeductInvoiceTypeEnum.PURCHASE_INVOICE.getCode()));
        // An unknown code yields an empty list rather than null.
        assertTrue(DeductInvoiceTypeEnum.getActualInvoiceTypes("99").isEmpty());
        assertTrue(DeductInvoiceTypeEnum.isCustomsInvoice("21"));
    }
}
