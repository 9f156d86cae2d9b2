/*
 * Reads invoice-to-bill links from rim_expense_relation. queryFileBagNo filters on expense_id
 * through findByFilter, then scans the returned links for a file bag number belonging to the bill.
 */
package kd.imc.rim.common.invoice.fpzs;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 发票与报销单的关联（rim_expense_relation）
 */
public class ExpenseRelationService {

    private static final String ENTITY = "rim_expense_relation";

    /**
     * 按条件查询关联，selectFields 为逗号分隔的字段
     */
    public DynamicObjectCollection findByFilter(String selectFields, QFilter filter) {
        // filter must not be null; toArray wraps it as the filter array the query takes.
        return QueryServiceHelper.query(ENTITY, selectFields, filter.toArray());
    }

    /**
     * 单据的文件袋编号：按单据id，以及单据类型或单据实体匹配关联；没有时返回null
     */
    public String queryFileBagNo(String billId, String billTypeOrEntity) {
        // A blank bill id returns null without querying.
        if (StringUtils.isBlank(billId)) {
            return null;
        }
        DynamicObjectCollection relations = findByFilter("expense_type,entityid,file_bag_no", new QFilter("expense_id", "=", billId));
        for (DynamicObject relation : relations) {
            // The first link whose type or entity equals the argument and whose bag number is not
            // blank wins. A matching link with a blank number is skipped, so a later link can
            // still supply the number.
            if ((StringUtils.equals(billTypeOrEntity, relation.getString("expense_type"))
                    || StringUtils.equals(billTypeOrEntity, relation.getString("entityid")))
                    && StringUtils.isNotBlank(relation.getString("file_bag_no"))) {
                return relation.getString("file_bag_no");
            }
        }
        return null;
    }
}
