/*
 * Thin query wrapper over the rim_invoice pool; findByFilter turns one filter into an array for
 * QueryServiceHelper.
 */
package kd.imc.rim.common.invoice.query;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 发票池（rim_invoice）查询
 */
public class InvoiceQueryService {

    private static final String ENTITY = "rim_invoice";

    /**
     * 按条件查询发票池，selectFields 为逗号分隔的字段
     */
    public DynamicObjectCollection findByFilter(String selectFields, QFilter filter) {
        // filter must not be null, since toArray is called on it.
        return QueryServiceHelper.query(ENTITY, selectFields, filter.toArray());
    }
}
