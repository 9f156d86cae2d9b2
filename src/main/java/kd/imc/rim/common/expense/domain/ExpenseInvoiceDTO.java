/*
 * Carries one invoice of a reimbursement bill. ExpenseService.save stores only serialNo and
 * expenseAmount on the relation row.
 */
package kd.imc.rim.common.expense.domain;

import java.math.BigDecimal;

/**
 * 报销单关联的发票：序列号、报销金额及发票的抵扣、签收信息
 */
public class ExpenseInvoiceDTO {

    /**
     * Links the relation to rim_invoice, whose expense_status is recalculated after each save.
     */
    private String serialNo;
    /**
     * The amount claimed against this invoice, stored on the relation row as expense_amount.
     */
    private BigDecimal expenseAmount;
    private String deductionFlag;
    private String deductionPurpose;
    /**
     * Unlike ExpenseDTO.orgId, save does not write this field.
     */
    private Long orgId;
    private String originalState;
    private String remark;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public BigDecimal getExpenseAmount() {
        return expenseAmount;
    }

    public void setExpenseAmount(BigDecimal expenseAmount) {
        this.expenseAmount = expenseAmount;
    }

    public String getDeductionFlag() {
        return deductionFlag;
    }

    public void setDeductionFlag(String deductionFlag) {
        this.deductionFlag = deductionFlag;
    }

    public String getDeductionPurpose() {
        return deductionPurpose;
    }

    public void setDeductionPurpose(String deductionPurpose) {
        this.deductionPurpose = deductionPurpose;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOriginalState() {
        return originalState;
    }

    public void setOriginalState(String originalState) {
        this.originalState = originalState;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
