/*
 * Tells whether a toolbar item key is one of the two tax Excel import buttons. A null key gives
 * false.
 */
package kd.imc.rim.common.constant;

import java.util.Arrays;
import java.util.List;

/**
 * 抵扣勾选、不抵扣勾选的 excel 导入（菜单 import_tax_excel 下的按钮）
 */
public class TaxExcelImportConstant {

    private static final List<String> ITEM_KEYS = Arrays.asList("import_deduct_excel", "import_undeduct_excel");

    public static boolean isTaxExcelImport(String itemKey) {
        return ITEM_KEYS.contains(itemKey);
    }
}
