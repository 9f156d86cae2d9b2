/*
 * Input to ExpenseService.save. The bill identity fields are copied onto both relation rows and
 * the rim_expense row, invoiceList and attachDTOList become relation rows, and status is written
 * to each invoice relation and to the bill.
 */
package kd.imc.rim.common.expense.domain;

import java.util.List;

/**
 * 报销单：单据id、编号、实体、报销人（收票用户）、制单人、组织、单据类型，关联的发票和附件；status 为关联状态，updateAttachRelation 为 1 时同时更新附件关联
 */
public class ExpenseDTO {

    /**
     * The key for every relation and bill lookup. save deletes and rewrites all invoice relation
     * rows that carry this id.
     */
    private String expenseId;
    private String expenseNum;
    private String entityId;
    private String reimbursingId;
    private String billUser;
    /**
     * Written only to the bill's org field and never to the relation rows.
     */
    private Long orgId;
    private String expenseType;
    /**
     * Null is treated as an empty list, which leaves the bill with no invoice relations after
     * save.
     */
    private List<ExpenseInvoiceDTO> invoiceList;
    /**
     * Read only when updateAttachRelation is 1. A null list then clears every attachment relation
     * of the bill.
     */
    private List<ExpenseAttachDTO> attachDTOList;
    /**
     * Stored on every new invoice relation and on the bill, and then copied from the relations to
     * each invoice's expense_status.
     */
    private String status;
    /**
     * Only the exact string 1 triggers the attachment rewrite. Any other value keeps the existing
     * attachment relations.
     */
    private String updateAttachRelation;

    public String getExpenseId() {
        return expenseId;
    }

    public void setExpenseId(String expenseId) {
        this.expenseId = expenseId;
    }

    public String getExpenseNum() {
        return expenseNum;
    }

    public void setExpenseNum(String expenseNum) {
        this.expenseNum = expenseNum;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getReimbursingId() {
        return reimbursingId;
    }

    public void setReimbursingId(String reimbursingId) {
        this.reimbursingId = reimbursingId;
    }

    public String getBillUser() {
        return billUser;
    }

    public void setBillUser(String billUser) {
        this.billUser = billUser;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getExpenseType() {
        return expenseType;
    }

    public void setExpenseType(String expenseType) {
        this.expenseType = expenseType;
    }

    public List<ExpenseInvoiceDTO> getInvoiceList() {
        return invoiceList;
    }

    public void setInvoiceList(List<ExpenseInvoiceDTO> invoiceList) {
        this.invoiceList = invoiceList;
    }

    public List<ExpenseAttachDTO> getAttachDTOList() {
        return attachDTOList;
    }

    public void setAttachDTOList(List<ExpenseAttachDTO> attachDTOList) {
        this.attachDTOList = attachDTOList;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUpdateAttachRelation() {
        return updateAttachRelation;
    }

    public void setUpdateAttachRelation(String updateAttachRelation) {
        this.updateAttachRelation = updateAttachRelation;
    }
}
