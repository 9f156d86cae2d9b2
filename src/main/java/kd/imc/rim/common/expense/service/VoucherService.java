/*
 * Finds the invoices whose vouch_no list contains a voucher's bill number, using a coarse database
 * match followed by an exact check in memory.
 */
package kd.imc.rim.common.expense.service;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.CommonUtils;

/**
 * 凭证的发票：发票池 rim_invoice 的 vouch_no 记着凭证号（多个以逗号分隔），凭证为总账凭证 gl_voucher
 */
public class VoucherService {

    /**
     * 凭证（gl_voucher 的id）关联的发票流水号；resource（逗号分隔的多个）不为空时只取这些来源的发票。没有时为空集合
     */
    public static Set<String> getSerialNosByVouchId(String vouchId, String resource) {
        Set<String> serialNos = new LinkedHashSet<>();
        DynamicObject voucher = QueryServiceHelper.queryOne("gl_voucher", "billno",
                new QFilter("id", "=", NumberUtils.toLong(vouchId)).toArray());
        if (voucher == null || StringUtils.isBlank(voucher.getString("billno"))) {
            return serialNos;
        }
        String billNo = voucher.getString("billno");
        // The like filter only narrows the query, and it matches substrings too, e.g. bill number
        // V1 also hits V12.
        QFilter filter = new QFilter("vouch_no", "like", "%" + billNo + "%");
        if (StringUtils.isNotBlank(resource)) {
            filter.and(new QFilter("resource", "in", CommonUtils.getMultiValues(resource)));
        }
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "serial_no,vouch_no", filter.toArray())) {
            // vouch_no is split into its values and must contain billNo itself, which drops
            // substring hits such as V12.
            if (CommonUtils.getMultiValues(invoice.getString("vouch_no")).contains(billNo)) {
                serialNos.add(invoice.getString("serial_no"));
            }
        }
        return serialNos;
    }
}
