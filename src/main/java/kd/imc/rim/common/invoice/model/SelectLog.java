/*
 * Plain mutable record for one selection-log entry. It holds task and batch numbers, type and
 * status codes, the organisation, tax number and account, and a JSON result. It has only getters
 * and setters and does no validation.
 */
package kd.imc.rim.common.invoice.model;

import com.alibaba.fastjson.JSONObject;

/**
 * 勾选日志（rim_select_log）的一条记录
 */
public class SelectLog {

    private String taskNo;
    private String batchNo;
    /** 勾选类型，如 6 批量抵扣 */
    private String selectType;
    /** 操作类型，如 9 批量抵扣 */
    private String operateType;
    /**
     * A code kept alongside selectType and operateType; this class does not tie the three
     * together.
     */
    private String selectOperaType;
    /**
     * Boxed, so it stays null until set.
     */
    private Long orgId;
    private String taxNo;
    /** 处理状态：1 成功，2 失败，3 处理中 */
    private String handleStatus;
    private String account;
    /**
     * Held by reference: getResultJson returns the same object that was set, so later changes to
     * it show in this record.
     */
    private JSONObject resultJson;

    public String getTaskNo() {
        return taskNo;
    }

    public void setTaskNo(String taskNo) {
        this.taskNo = taskNo;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getSelectType() {
        return selectType;
    }

    public void setSelectType(String selectType) {
        this.selectType = selectType;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getSelectOperaType() {
        return selectOperaType;
    }

    public void setSelectOperaType(String selectOperaType) {
        this.selectOperaType = selectOperaType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public String getHandleStatus() {
        return handleStatus;
    }

    /**
     * Status codes are strings, so compare with "1" rather than the number 1.
     */
    public void setHandleStatus(String handleStatus) {
        this.handleStatus = handleStatus;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public JSONObject getResultJson() {
        return resultJson;
    }

    public void setResultJson(JSONObject resultJson) {
        this.resultJson = resultJson;
    }
}
