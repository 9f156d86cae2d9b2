/*
 * Always returns an empty immutable map whatever the invoice type, so callers get no field
 * mapping.
 */
package kd.imc.rim.formplugin.deduction;

import java.util.Collections;
import java.util.Map;

/**
 * 三单（按发票类型的明细）对应的预勾选明细模型：明细字段 → 查询字段。
 * 预勾选页面的各发票分录都直接取发票池的字段，没有单独的明细模型
 */
public class ReadyDeductInvoiceModel {

    public static Map<String, String> getInvoiceModel(Long invoiceType) {
        return Collections.emptyMap();
    }
}
