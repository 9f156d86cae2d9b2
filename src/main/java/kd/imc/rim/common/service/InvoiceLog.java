/*
 * Writes one rim_expense_log record per call, filled from the arguments plus the current user id
 * and time, and saves it immediately.
 */
package kd.imc.rim.common.service;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 发票业务日志
 */
public class InvoiceLog {

    private static final String EXPENSE_LOG = "rim_expense_log";

    /**
     * 记下导入单据等报销相关的操作：操作、单据id、单据编号、内容（如导入的数据），操作人和时间
     */
    public static void insertExpenseLog(String operation, String billId, String billNo, String content) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(EXPENSE_LOG);
        log.set("operation", operation);
        log.set("bill_id", billId);
        log.set("bill_no", billNo);
        log.set("content", content);
        // The operator comes from the current request context, and the time is the server time at
        // the call.
        log.set("user", RequestContext.get().getUserId());
        log.set("create_time", new Date());
        // Saved as a one-element batch, so each log costs one save.
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
