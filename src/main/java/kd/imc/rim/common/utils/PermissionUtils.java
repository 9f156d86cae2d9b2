/*
 * Checks and lists a user's permission items through the platform permission service. The
 * plugin-level checkPermission takes the user and organization from the request context, delegates
 * to the view-based overload and turns a denial into a business exception. addTempFilePermission
 * and the getAllPermOrgs overloads always use the current user id.
 */
package kd.imc.rim.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.rim.common.constant.RimPermItemEnum;

/**
 * 功能权限：向平台权限服务查询用户在组织下对表单实体的权限项
 */
public class PermissionUtils {

    /** 查询权限项 */
    private static final String QUERY_PERM_ITEM = "47150e89000000ac";

    /**
     * 用户在组织下是否有该表单实体的权限项
     */
    public static boolean checkPermission(String userId, long orgId, IFormView view, String permItemId) {
        // userId must be numeric, or Long.parseLong throws NumberFormatException.
        return PermissionServiceHelper.checkPermission(Long.parseLong(userId), orgId, view.getEntityId(), permItemId);
    }

    /**
     * 用户在组织下是否有该实体的任一权限项
     */
    public static boolean checkPermission(String userId, long orgId, String entityId, String[] permItemIds) {
        // Stops at the first granted item; an empty array gives false.
        for (String permItemId : permItemIds) {
            if (PermissionServiceHelper.checkPermission(Long.parseLong(userId), orgId, entityId, permItemId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 校验当前用户在当前组织下有插件表单的权限项，没有时抛出业务异常中止操作(itemKey 为触发操作的按钮)
     */
    public static void checkPermission(AbstractFormPlugin plugin, RimPermItemEnum permItem, String itemKey) {
        RequestContext context = RequestContext.get();
        if (!checkPermission(context.getUserId(), context.getOrgId(), plugin.getView(), permItem.getPermId())) {
            // Throwing aborts the current operation and shows the permission item's name to the
            // user.
            throw new KDBizException(String.format(ResManager.loadKDString("没有“%s”的操作权限，请联系管理员授权。",
                    "PermissionUtils_0", "imc-rim-common"), permItem.getName()));
        }
    }

    /**
     * 允许当前用户在 timeout 内下载临时文件 url(按实体的权限项控制)
     */
    public static void addTempFilePermission(String url, String entityId, String permItemId, int timeout) {
        // The grant lasts for timeout, which getTempFileUrl sets to the temporary file's own
        // lifetime.
        PermissionServiceHelper.addTempFilePermission(RequestContext.get().getCurrUserId(), url, entityId, permItemId, timeout);
    }

    /**
     * 当前用户有实体权限项的组织
     */
    public static HasPermOrgResult getAllPermOrgs(IFormView view, String entityId, String permItemId) {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), entityId, permItemId);
    }

    /**
     * 当前用户有表单实体查询权限的组织
     */
    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        // Checks QUERY_PERM_ITEM against the view's own entity.
        return getAllPermOrgs(view, view.getEntityId(), QUERY_PERM_ITEM);
    }
}
