/*
 * Loads one match-rule record by id with only the three weight fields and the amount tolerance,
 * which are the only fields the degree calculation reads.
 */
package kd.imc.rim.common.billmatch.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据匹配规则
 */
public class BillMatchRuleUtil {

    /**
     * 按规则id取匹配规则（金额、数量、名称三项的权重和金额容差），找不到时返回 null
     */
    public static DynamicObject getBillMatchRule(Long ruleId) {
        return BusinessDataServiceHelper.loadSingle("rim_bill_match_rule",
                "amount_weight,quantity_weight,name_weight,amount_tolerance",
                new QFilter[]{new QFilter("id", "=", ruleId)});
    }
}
