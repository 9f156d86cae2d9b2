/*
 * Saves one select-log record per call. Each SelectLog value is copied onto a new rim_select_log
 * object, and org and creator are set as id-only references built by reference. The result JSON is
 * stored as text, and the id filled in by the save is returned.
 */
package kd.imc.rim.common.invoice.deduction;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.model.SelectLog;

/**
 * 勾选日志服务
 */
public class SelectAccountService {

    /**
     * 新增一条勾选日志（创建人为当前用户），返回其id
     */
    public static long insertSelectLog(SelectLog selectLog) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_select_log");
        log.set("task_no", selectLog.getTaskNo());
        log.set("batch_no", selectLog.getBatchNo());
        log.set("select_type", selectLog.getSelectType());
        log.set("operate_type", selectLog.getOperateType());
        log.set("select_opera_type", selectLog.getSelectOperaType());
        log.set("org", reference("bos_org", selectLog.getOrgId()));
        log.set("tax_no", selectLog.getTaxNo());
        log.set("handle_status", selectLog.getHandleStatus());
        log.set("account", selectLog.getAccount());
        // A null result JSON is stored as null. Any other value is serialized to its JSON text.
        log.set("result_json", selectLog.getResultJson() == null ? null : selectLog.getResultJson().toJSONString());
        log.set("creater", reference("bos_user", Long.valueOf(RequestContext.get().getUserId())));
        log.set("create_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
        // The id is read only after saving, so it is the one the save assigned to the new object.
        return log.getLong("id");
    }

    /**
     * Builds an object of the given entity that carries only its id, for use as a reference field
     * value. A null id yields null, so the field is left empty.
     */
    private static DynamicObject reference(String entity, Long id) {
        if (id == null) {
            return null;
        }
        DynamicObject ref = BusinessDataServiceHelper.newDynamicObject(entity);
        ref.set("id", id);
        return ref;
    }
}
