/*
 * Resolves the card icon path for an invoice type under the collect image folder.
 */
package kd.imc.rim.common.invoice.collector;

import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * 发票签收页面的卡片
 */
public class InvoiceCollectField {

    private static final String ICON_DIR = "/images/pc/rim/collect/";

    /**
     * 发票类型卡片的背景图：销货清单为 salelist.png，其它为类型编码（未知类型按“其他发票”）
     */
    public static String getIconUrl(Long invoiceType) {
        // Sale-list pages are handled before the enum lookup. Any other id builds type_<code>.png
        // from the InputInvoiceTypeEnum code.
        if (AttachConstant.ATTACH_LIST_CATEGORY_ID.equals(invoiceType)) {
            return ICON_DIR + "salelist.png";
        }
        return ICON_DIR + "type_" + InputInvoiceTypeEnum.getInvoiceType(invoiceType).getCode() + ".png";
    }
}
