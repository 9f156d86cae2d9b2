/*
 * Carries one attachment of a reimbursement bill as plain string properties. ExpenseService.save
 * reads only attachId from it when it rewrites attachment relations.
 */
package kd.imc.rim.common.expense.domain;

/**
 * 报销单关联的附件
 */
public class ExpenseAttachDTO {

    /**
     * ExpenseService.save parses this with Long.valueOf, so it must be a numeric string whenever
     * attachment relations are rewritten.
     */
    private String attachId;
    private String attachName;
    private String attachNo;
    private String attachRemark;
    private String attachType;
    private String attachUrl;

    public String getAttachId() {
        return attachId;
    }

    public void setAttachId(String attachId) {
        this.attachId = attachId;
    }

    public String getAttachName() {
        return attachName;
    }

    public void setAttachName(String attachName) {
        this.attachName = attachName;
    }

    public String getAttachNo() {
        return attachNo;
    }

    public void setAttachNo(String attachNo) {
        this.attachNo = attachNo;
    }

    public String getAttachRemark() {
        return attachRemark;
    }

    public void setAttachRemark(String attachRemark) {
        this.attachRemark = attachRemark;
    }

    public String getAttachType() {
        return attachType;
    }

    public void setAttachType(String attachType) {
        this.attachType = attachType;
    }

    public String getAttachUrl() {
        return attachUrl;
    }

    public void setAttachUrl(String attachUrl) {
        this.attachUrl = attachUrl;
    }
}
