/*
 * Reads an organization's tax data from bdm_org, whose key is the organization id, and derives
 * company, tax organization and child lists from it. Single-organization reads go through getOrg,
 * which treats a null or non-positive id as "not found" without querying. The company search
 * climbs parent links; the child list walks down level by level. Both walks keep a visited set, so
 * a cycle in parent links ends the loop instead of repeating forever. Nothing is cached, so every
 * call queries again.
 */
package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 租户下组织的税务信息：组织税务信息 bdm_org(主键即组织id)保存组织的税号、纳税人类型、上级组织和所属税务组织
 */
public class TenantUtils {

    private static final String ENTITY = "bdm_org";

    private static final String FIELDS = "id,name,tax_no,parent,tax_org";

    /** 纳税人类型：小规模纳税人 */
    private static final String SMALL_SCALE_TAXPAYER = "2";

    /**
     * 当前租户编号(与发票的 tenant_no 一致)
     */
    public static String getTenantNo() {
        return RequestContext.get().getTenantId();
    }

    /**
     * 组织自身的税号，没有时返回空串
     */
    public static String getTaxNoByOrgId(Long orgId) {
        DynamicObject org = getOrg(orgId);
        return org == null ? "" : StringUtils.defaultString(org.getString("tax_no"));
    }

    /**
     * 税务组织的税号，没有时返回空串
     */
    public static String getTaxNoByTaxOrgId(Long taxOrgId) {
        return getTaxNoByOrgId(taxOrgId);
    }

    /**
     * 核算组织所属的税务组织id，没有时返回0
     */
    public static Long getTaxOrgId(Long orgId) {
        DynamicObject org = getOrg(orgId);
        // A missing organization or an invalid id gives 0L, so callers must read 0 as "no tax
        // organization".
        return org == null ? 0L : org.getLong("tax_org");
    }

    /**
     * 组织所属公司(自身或最近一个维护了税号的上级组织)的名称和税号，键为 name、taxNo；找不到时返回空map
     */
    public static Map<String, String> getCompanyNameAndTaxNoByOrgId(Long orgId) {
        Map<String, String> company = new HashMap<>(2);
        Set<Long> visited = new HashSet<>();
        DynamicObject org = getOrg(orgId);
        // visited.add returns false on a repeated id, which ends the climb. For example, A whose
        // parent is B, whose parent is A, stops after B and returns an empty map if neither has a
        // tax number.
        while (org != null && visited.add(org.getLong("id"))) {
            if (StringUtils.isNotBlank(org.getString("tax_no"))) {
                company.put("name", org.getString("name"));
                company.put("taxNo", org.getString("tax_no"));
                break;
            }
            // A root organization's parent is 0 or null, so getOrg returns null and the loop ends
            // with no company found.
            org = getOrg(org.getLong("parent"));
        }
        return company;
    }

    /**
     * 组织及其所有下级组织，传了税务组织时只取属于该税务组织的；每项包含 orgId、name、taxNo
     */
    public static List<Map<String, String>> queryChildOrgList(Long orgId, Long taxOrgId) {
        List<Map<String, String>> result = new ArrayList<>();
        // The walk is breadth-first and starts with the organization itself, so it appears first
        // in the result when it passes the tax organization filter.
        DynamicObjectCollection level = QueryServiceHelper.query(ENTITY, FIELDS, new QFilter("id", "=", orgId).toArray());
        Set<Long> visited = new HashSet<>();
        while (!level.isEmpty()) {
            List<Long> ids = new ArrayList<>();
            for (DynamicObject org : level) {
                long id = org.getLong("id");
                // An id already seen is neither reported nor queried for children again, which
                // keeps a cycle from looping.
                if (!visited.add(id)) {
                    continue;
                }
                ids.add(id);
                // The filter only decides what goes into the result. The walk still descends
                // through non-matching organizations, so a matching grandchild under a
                // non-matching child is found. A null or non-positive taxOrgId keeps every
                // organization.
                if (taxOrgId == null || taxOrgId <= 0 || taxOrgId == org.getLong("tax_org")) {
                    Map<String, String> map = new HashMap<>(4);
                    map.put("orgId", String.valueOf(id));
                    map.put("name", org.getString("name"));
                    map.put("taxNo", org.getString("tax_no"));
                    result.add(map);
                }
            }
            // The next level is every row whose parent is one of this level's new ids. When no new
            // id was found, an empty collection ends the loop without issuing an empty "in" query.
            level = ids.isEmpty() ? new DynamicObjectCollection()
                    : QueryServiceHelper.query(ENTITY, FIELDS, new QFilter("parent", "in", ids).toArray());
        }
        return result;
    }

    /**
     * 税号为 taxNo 的所有组织id(可修改的列表)
     */
    public static List<Long> queryChildOrgIdList(String taxNo) {
        List<Long> orgIds = new ArrayList<>();
        if (StringUtils.isBlank(taxNo)) {
            return orgIds;
        }
        // Returns every organization carrying this tax number anywhere in the tenant, not only
        // descendants of some organization.
        for (DynamicObject org : QueryServiceHelper.query(ENTITY, "id", new QFilter("tax_no", "=", taxNo).toArray())) {
            orgIds.add(org.getLong("id"));
        }
        return orgIds;
    }

    /**
     * 该税号的纳税人是否为小规模纳税人
     */
    public static boolean isSmallScaleTaxpayer(String taxNo) {
        if (StringUtils.isBlank(taxNo)) {
            return false;
        }
        // exists only checks for at least one row, so if several organizations share the tax
        // number, one of them with type 2 is enough.
        return QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("tax_no", "=", taxNo),
                new QFilter("taxpayer_type", "=", SMALL_SCALE_TAXPAYER)});
    }

    /**
     * 是否启用新税务组织(组织视图 40)；配置 rim_config.new_tax_org 为 1 时启用，否则沿用旧视图 10_taxc
     */
    public static boolean useNewTaxOrg() {
        // Only the exact string "1" turns this on; a missing config or any other value keeps the
        // old view.
        return "1".equals(RimConfigUtils.getConfig("new_tax_org"));
    }

    private static DynamicObject getOrg(Long orgId) {
        // Guards every single-organization lookup, so callers can pass a parent or tax_org value
        // of 0 without triggering a query.
        if (orgId == null || orgId <= 0) {
            return null;
        }
        return QueryServiceHelper.queryOne(ENTITY, FIELDS, new QFilter("id", "=", orgId).toArray());
    }
}
