// Stand-in for the form platform's permission service: answers from the grants and data rules a caller sets.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    /** Org id standing for "every org" in a grant. */
    public static final long ALL_ORGS = 0L;
    private static final Map<String, Set<Long>> GRANTS = new ConcurrentHashMap<>();
    private static final Map<String, QFilter> DATA_RULES = new ConcurrentHashMap<>();
    /** Temp file URL → "userId|entity|permItem" of the download grants asked for. */
    public static final Map<String, String> TEMP_FILE_GRANTS = new ConcurrentHashMap<>();

    // ---- what a caller (the host, a test) sets ----

    public static void grant(long userId, long orgId, String entityNum, String permItemId) {
        GRANTS.computeIfAbsent(userId + "|" + entityNum + "|" + permItemId, k -> ConcurrentHashMap.newKeySet()).add(orgId);
    }

    public static void setDataPermission(long userId, String appId, String entityNum, QFilter filter) {
        DATA_RULES.put(userId + "|" + appId + "|" + entityNum, filter);
    }

    public static void clear() {
        GRANTS.clear();
        DATA_RULES.clear();
        TEMP_FILE_GRANTS.clear();
    }

    // ---- the service ----

    public static boolean checkPermission(long userId, long orgId, String entityNum, String permItemId) {
        Set<Long> orgs = GRANTS.get(userId + "|" + entityNum + "|" + permItemId);
        return orgs != null && (orgs.contains(ALL_ORGS) || orgs.contains(orgId));
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String entityNum, String permItemId) {
        Set<Long> orgs = GRANTS.get(userId + "|" + entityNum + "|" + permItemId);
        if (orgs != null && orgs.contains(ALL_ORGS)) {
            return new HasPermOrgResult(true, new ArrayList<>());
        }
        return new HasPermOrgResult(false, orgs == null ? new ArrayList<>() : new ArrayList<>(orgs));
    }

    /** The filter limiting the rows of the entity the user may see, or null when unrestricted. */
    public static QFilter getDataPermission(Long userId, String appId, String entityNum) {
        return DATA_RULES.get(userId + "|" + appId + "|" + entityNum);
    }

    /**
     * The timeout is ignored, so the grant is only recorded and stays until clear(). The
     * platform's temporary grant lasts only for the timeout.
     */
    public static void addTempFilePermission(long userId, String url, String entityNum, String permItemId, int timeout) {
        TEMP_FILE_GRANTS.put(url, userId + "|" + entityNum + "|" + permItemId);
    }
}
