/*
 * Checks that saving an expense bill again with fewer invoices releases the dropped ones. bill
 * builds an ExpenseDTO for expense "9" in status "30" with one invoice per serial number, and
 * status reads an invoice's expense_status. The test saves the bill twice against two stored
 * invoices and then counts the relation and bill rows.
 */
package kd.imc.rim.common.expense.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Store;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;

class ExpenseServiceTest {

    private static ExpenseDTO bill(String... serialNos) {
        ExpenseDTO dto = new ExpenseDTO();
        dto.setExpenseId("9");
        dto.setStatus("30");
        List<ExpenseInvoiceDTO> invoices = new ArrayList<>();
        for (String serialNo : serialNos) {
            ExpenseInvoiceDTO invoice = new ExpenseInvoiceDTO();
            invoice.setSerialNo(serialNo);
            invoices.add(invoice);
        }
        dto.setInvoiceList(invoices);
        return dto;
    }

    /**
     * queryOne must find a row here, or getString is called on null.
     */
    private static String status(String serialNo) {
        return QueryServiceHelper.queryOne("rim_invoice", "expense_status", new QFilter("serial_no", "=", serialNo).toArray())
                .getString("expense_status");
    }

    @Test
    void invoicesLeftOutOfTheBillAreNoLongerReimbursed() {
        Store.clear();
        for (String serialNo : new String[] {"S1", "S2"}) {
            DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
            invoice.set("serial_no", serialNo);
            Store.save("rim_invoice", invoice);
        }
        ExpenseService service = new ExpenseService();
        service.save(bill("S1", "S2"));
        // After the first save, the bill's status "30" appears on each of its invoices.
        assertEquals("30", status("S2"));
        service.save(bill("S1"));
        assertEquals("30", status("S1"));
        // S2, dropped from the second save, goes back to "1" while S1 keeps "30".
        assertEquals("1", status("S2"));
        // The second save replaces rather than adds: one relation row and one rim_expense row
        // remain for expense "9".
        assertEquals(1, QueryServiceHelper.query("rim_expense_relation", "id", new QFilter("expense_id", "=", "9").toArray()).size());
        assertEquals(1, QueryServiceHelper.query("rim_expense", "status", new QFilter("expense_id", "=", "9").toArray()).size());
    }
}
