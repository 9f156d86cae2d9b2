/*
 * Keeps reimbursement bills, their invoice and attachment relations, and each invoice's
 * expense_status in step. save replaces a bill's relations wholesale, then inserts or updates the
 * rim_expense row and stores everything in one call. It then passes every invoice that was related
 * before or is related now to updateInvoiceMain. Without a forced status, updateInvoiceMain
 * rereads each status from the relations that remain, so it must run after the relation rows are
 * saved.
 */
package kd.imc.rim.common.expense.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.expense.domain.ExpenseAttachDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;

/**
 * 报销单与发票、附件的关联。报销状态（关联的 status、发票的 expense_status）：1 未报销、30 审核中、60 已报销、65 已入账
 */
public class ExpenseService {

    private static final String RELATION = "rim_expense_relation";

    private static final String ATTACH_RELATION = "rim_attach_relation";

    private static final String EXPENSE = "rim_expense";

    private static final String INVOICE = "rim_invoice";

    /** 未关联报销单的发票的报销状态 */
    private static final String NOT_REIMBURSED = "1";

    /**
     * 保存报销单：按单据id重写发票关联（一张发票一行，状态为 status），updateAttachRelation 为 1 时重写附件关联，
     * 报销单 rim_expense 随之更新；新关联的和不再关联的发票重新计算报销状态
     */
    public void save(ExpenseDTO expense) {
        // The same filter is reused for the query, both deletes and the bill lookup, so all of
        // them act on one expense_id.
        QFilter[] byExpense = new QFilter("expense_id", "=", expense.getExpenseId()).toArray();
        Set<String> serialNos = new LinkedHashSet<>();
        // The old serial numbers are captured before the delete, so invoices dropped from the bill
        // are recalculated too and can fall back to 1.
        for (DynamicObject old : QueryServiceHelper.query(RELATION, "serial_no", byExpense)) {
            serialNos.add(old.getString("serial_no"));
        }
        // Existing relations are removed rather than merged, so the list below becomes the
        // complete set.
        DeleteServiceHelper.delete(RELATION, byExpense);
        List<DynamicObject> rows = new ArrayList<>();
        for (ExpenseInvoiceDTO invoice : expense.getInvoiceList() == null ? new ArrayList<ExpenseInvoiceDTO>() : expense.getInvoiceList()) {
            DynamicObject row = newRow(RELATION, expense);
            row.set("serial_no", invoice.getSerialNo());
            row.set("expense_amount", invoice.getExpenseAmount());
            row.set("status", expense.getStatus());
            row.set("create_time", new Date());
            rows.add(row);
            // The LinkedHashSet drops serial numbers present both before and after, so each
            // invoice is updated once.
            serialNos.add(invoice.getSerialNo());
        }
        if ("1".equals(expense.getUpdateAttachRelation())) {
            DeleteServiceHelper.delete(ATTACH_RELATION, byExpense);
            for (ExpenseAttachDTO attach : expense.getAttachDTOList() == null ? new ArrayList<ExpenseAttachDTO>() : expense.getAttachDTOList()) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ATTACH_RELATION);
                row.set("expense_id", expense.getExpenseId());
                // An attachId that is not numeric throws NumberFormatException before the new rows
                // are saved.
                row.set("attach_id", Long.valueOf(attach.getAttachId()));
                rows.add(row);
            }
        }
        // Loads the existing bill so it is updated in place. When there is none, a new rim_expense
        // row is created instead.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(EXPENSE,
                "id,expense_id,expense_num,expense_type,entityid,reimbursingid,org,bill_user,status", byExpense);
        // The identity fields are overwritten on both new and loaded bills.
        bill = newRow(bill == null ? BusinessDataServiceHelper.newDynamicObject(EXPENSE) : bill, expense);
        bill.set("org", expense.getOrgId());
        bill.set("bill_user", expense.getBillUser());
        bill.set("status", expense.getStatus());
        rows.add(bill);
        // One save call stores the invoice relations, the attachment relations and the bill.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        // A null status makes each invoice reread its status from the relation rows just saved.
        updateInvoiceMain(new ArrayList<>(serialNos), null);
    }

    /**
     * Creates a row of the given entity with the bill's identity fields already filled in.
     */
    private static DynamicObject newRow(String entity, ExpenseDTO expense) {
        return newRow(BusinessDataServiceHelper.newDynamicObject(entity), expense);
    }

    /**
     * Sets the five identity fields shared by relation and bill rows and returns the same object.
     */
    private static DynamicObject newRow(DynamicObject row, ExpenseDTO expense) {
        row.set("expense_id", expense.getExpenseId());
        row.set("expense_num", expense.getExpenseNum());
        row.set("expense_type", expense.getExpenseType());
        row.set("entityid", expense.getEntityId());
        row.set("reimbursingid", expense.getReimbursingId());
        return row;
    }

    /**
     * 发票的报销状态：给定 expenseStatus 时设为它，否则取发票仍有的关联的状态，没有关联时为未报销
     */
    public void updateInvoiceMain(List<String> serialNos, String expenseStatus) {
        // Returns at once on null or empty input, loading and saving nothing.
        if (serialNos == null || serialNos.isEmpty()) {
            return;
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load(INVOICE, "id,serial_no,expense_status",
                new QFilter("serial_no", "in", serialNos).toArray());
        for (DynamicObject invoice : invoices) {
            String status = expenseStatus;
            if (status == null) {
                // One query runs per invoice. When several relations exist for a serial number,
                // the status comes from whichever row queryOne returns.
                DynamicObject relation = QueryServiceHelper.queryOne(RELATION, "status",
                        new QFilter("serial_no", "=", invoice.getString("serial_no")).toArray());
                // Example: an invoice removed from its only bill has no relation left and gets 1.
                status = relation == null ? NOT_REIMBURSED : relation.getString("status");
            }
            invoice.set("expense_status", status);
        }
        // Serial numbers that are not found in rim_invoice are skipped, because only the loaded
        // rows are saved.
        SaveServiceHelper.save(invoices);
    }
}
