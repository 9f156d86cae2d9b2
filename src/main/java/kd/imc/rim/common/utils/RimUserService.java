/*
 * Finds or creates the receiving-user record for an external account, keyed by source and openId,
 * and returns its id.
 */
package kd.imc.rim.common.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 收票用户（rim_user）：来源系统的用户按来源 resource 和 openId 对应一个收票用户，采集的发票和附件记在它名下
 */
public class RimUserService {

    private static final String ENTITY = "rim_user";

    /**
     * 取该来源、openId 的收票用户，没有时新建（关联平台用户 userId，类型 userType，手机号 phone），返回其id
     */
    public static Long createRimUser(String userId, String resource, String userType, String openId, String phone) {
        // Only id is loaded because nothing else is needed for an existing user; the other
        // arguments are used only when creating a new one.
        DynamicObject user = BusinessDataServiceHelper.loadSingle(ENTITY, "id", new QFilter[] {
                new QFilter("resource", "=", resource), new QFilter("open_id", "=", openId)});
        if (user != null) {
            return user.getLong("id");
        }
        user = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        user.set("user", userId);
        user.set("resource", resource);
        user.set("user_type", userType);
        user.set("open_id", openId);
        user.set("phone", phone);
        user.set("create_time", new Date());
        // The returned id is read from the object after it has been saved.
        SaveServiceHelper.save(new DynamicObject[] {user});
        return user.getLong("id");
    }
}
