/*
 * Builds and saves application operation logs tagged with the app id rim.
 */
package kd.imc.rim.common.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * 上机操作日志
 */
public class ILogHelper {

    private static final String APP_ID = "rim";

    /**
     * 生成操作日志：当前用户、当前时间；业务对象为空时取插件表单的实体
     */
    public static AppLogInfo buildLogInfo(AbstractFormPlugin plugin, String opName, String opDescription, String bizObjId,
            Long orgId) {
        AppLogInfo logInfo = new AppLogInfo();
        // The user comes from the current request context, so this must run within a request.
        logInfo.setUserID(RequestContext.get().getCurrUserId());
        logInfo.setOrgID(orgId);
        logInfo.setOpTime(new Date());
        logInfo.setBizAppID(APP_ID);
        // A null bizObjId falls back to the entity of the plugin's view, so plugin may be null
        // only when bizObjId is given.
        logInfo.setBizObjID(bizObjId == null ? plugin.getView().getEntityId() : bizObjId);
        logInfo.setOpName(opName);
        logInfo.setOpDescription(opDescription);
        return logInfo;
    }

    /**
     * 保存操作日志
     */
    public static void saveLog(AppLogInfo logInfo) {
        LogServiceHelper.addLog(logInfo);
    }
}
