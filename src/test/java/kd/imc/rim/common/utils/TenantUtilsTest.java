/*
 * Builds a small organisation tree in the bdm_org store before each test and checks TenantUtils
 * lookups on it. The lookups cover an org's tax organisation, tax numbers, the company name and
 * tax number found by walking up parents, child orgs filtered by tax organisation, and the
 * small-scale taxpayer check. Parent and tax-org references are bare objects holding only an id.
 */
package kd.imc.rim.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;

class TenantUtilsTest {

    /** 集团 1(税号 A)下有分公司 2(税号 B，小规模)和部门 3(无税号)；1、3 属于税务组织 9，2 属于税务组织 8 */
    @BeforeEach
    void orgs() {
        Store.clear();
        org(9L, "税务组织", "A", null, null, "1");
        org(1L, "集团", "A", null, 9L, "1");
        org(2L, "分公司", "B", 1L, 8L, "2");
        org(3L, "部门", null, 1L, 9L, null);
    }

    /**
     * Ids are set explicitly so the tree links can refer to them. A null parent or tax-org id
     * leaves that field without a reference.
     */
    private static void org(long id, String name, String taxNo, Long parentId, Long taxOrgId, String taxpayerType) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bdm_org");
        org.set("id", id);
        org.set("name", name);
        org.set("tax_no", taxNo);
        org.set("parent", ref(parentId));
        org.set("tax_org", ref(taxOrgId));
        org.set("taxpayer_type", taxpayerType);
        Store.save("bdm_org", org);
    }

    /**
     * Returns null for a null id so the field holds no reference at all.
     */
    private static DynamicObject ref(Long id) {
        if (id == null) {
            return null;
        }
        DynamicObject ref = new DynamicObject();
        ref.set("id", id);
        return ref;
    }

    @Test
    void taxOrgAndTaxNumbersOfAnOrg() {
        // Org 3 points to tax organisation 9. Org 9 has no tax_org reference and gives 0, as does
        // a null id.
        assertEquals(9L, TenantUtils.getTaxOrgId(3L));
        assertEquals(0L, TenantUtils.getTaxOrgId(9L));
        assertEquals(0L, TenantUtils.getTaxOrgId(null));
        // Org 3 has no tax number of its own, so the result is "" rather than its parent's "A".
        assertEquals("", TenantUtils.getTaxNoByOrgId(3L));
        assertEquals("A", TenantUtils.getTaxNoByTaxOrgId(9L));
        // Org 3 has no tax number, so the name and tax number come from its parent, org 1 ("集团",
        // "A"). An unknown org 4 gives an empty map.
        assertEquals(Map.of("name", "集团", "taxNo", "A"), TenantUtils.getCompanyNameAndTaxNoByOrgId(3L));
        assertTrue(TenantUtils.getCompanyNameAndTaxNoByOrgId(4L).isEmpty());
        // Orgs 9 and 1 both carry tax number A and come back in the order they were saved. Org 3
        // has none.
        assertEquals(List.of(9L, 1L), TenantUtils.queryChildOrgIdList("A"));
    }

    @Test
    void childOrgsAreLimitedToTheTaxOrg() {
        // Without a filter, org 1 and its children 2 and 3 are listed. With tax organisation 9,
        // org 2 drops out because it belongs to 8.
        assertEquals(List.of("1", "2", "3"), ids(TenantUtils.queryChildOrgList(1L, null)));
        assertEquals(List.of("1", "3"), ids(TenantUtils.queryChildOrgList(1L, 9L)));
        // Org 2 has no children, so with a filter of 0 the list holds only org 2 itself.
        assertEquals(List.of("2"), ids(TenantUtils.queryChildOrgList(2L, 0L)));
    }

    @Test
    void onlyATaxpayerMarkedSmallScaleIsSmallScale() {
        // Only taxpayer_type "2" marks small scale. B has it, A has "1", and an empty tax number
        // matches nothing.
        assertTrue(TenantUtils.isSmallScaleTaxpayer("B"));
        assertFalse(TenantUtils.isSmallScaleTaxpayer("A"));
        assertFalse(TenantUtils.isSmallScaleTaxpayer(""));
    }

    /**
     * Extracts the orgId strings so the lists can be compared in order.
     */
    private static List<String> ids(List<Map<String, String>> orgs) {
        return orgs.stream().map(m -> m.get("orgId")).collect(Collectors.toList());
    }
}
