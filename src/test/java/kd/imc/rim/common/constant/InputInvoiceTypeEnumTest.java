/*
 * Checks the lookups of InputInvoiceTypeEnum: code from aws type, and enum from code with a
 * fallback for non-invoice categories. It also checks that every type in the deduction set has a
 * DeductEntityEnum grid named "entryentity" plus its aws type, and that this mapping works in both
 * directions.
 */
package kd.imc.rim.common.constant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class InputInvoiceTypeEnumTest {

    @Test
    void lookupsByCodeAndAwsType() {
        assertEquals(InputInvoiceTypeEnum.AIR_INVOICE.getCode(), InputInvoiceTypeEnum.getInvoiceTypeByAwsType("10"));
        // An aws type with no enum and a null aws type both give null rather than throwing.
        assertNull(InputInvoiceTypeEnum.getInvoiceTypeByAwsType("41"));
        assertNull(InputInvoiceTypeEnum.getInvoiceTypeByAwsType(null));
        assertEquals(InputInvoiceTypeEnum.SPECIAL_PAPER, InputInvoiceTypeEnum.getInvoiceType("4"));
        // 销货清单等非发票类型不应让调用方拿到 null
        assertEquals(InputInvoiceTypeEnum.OTHER_INVOICE, InputInvoiceTypeEnum.getInvoiceType(AttachConstant.ATTACH_LIST_CATEGORY_ID));
        // canDeduction treats null as not deductible.
        assertFalse(InputInvoiceTypeEnum.canDeduction(null));
    }

    @Test
    void everyDeductionTypeHasItsGrid() {
        for (Long code : InputInvoiceTypeEnum.getDeductionAllTypes()) {
            // Every deduction code must resolve to an enum here, or getAwsType throws before any
            // assertion runs.
            String awsType = InputInvoiceTypeEnum.getInvoiceType(code).getAwsType();
            DeductEntityEnum entity = DeductEntityEnum.getDeductEntityEnum(awsType);
            assertNotNull(entity, awsType);
            assertEquals("entryentity" + awsType, entity.getName());
            // The round trip goes aws type to entity name and back, so "10" would go to
            // "entryentity10" and return "10".
            assertEquals(awsType, DeductEntityEnum.getCodeByName(entity.getName()));
        }
        // HGJKS must be part of the deduction set.
        assertTrue(InputInvoiceTypeEnum.getDeductionAllTypes().contains(InputInvoiceTypeEnum.HGJKS.getCode()));
    }
}
