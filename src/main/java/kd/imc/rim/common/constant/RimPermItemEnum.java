/*
 * Pairs each permission item of the invoice-receiving app with its permission id and a display
 * name that is localized when it is read.
 */
package kd.imc.rim.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 收票管理的权限项：权限项id和名称
 */
public enum RimPermItemEnum {

    ITEM_VIEW("47150e89000000ac", "查看"),
    ITEM_DERIVE("1O2SPYDXPUDW", "引出"),
    BTN_DOWNLOAD("2XQ3KW7P1LDA", "发票下载"),
    RIM_SELECT_CONFIRM("2XQ3M0C9B8TE", "预勾选确认"),
    RIM_LIST_SUBMIT("2XQ3N5RZ0D4F", "提交预勾选"),
    RIM_SCANNER_SUBMIT("2XQ3P8H2WJ6G", "扫描提交预勾选"),
    RIM_EXCEL_TEMP_DOWN("2XQ3QB4L7M1H", "下载导入模板"),
    RIM_CANCEL_PRE_CHECK("2XQ3RE6N9T2J", "撤销预勾选"),
    RIM_EXCEL_SUBMIT("2XQ3SH8Q3V5K", "导入提交预勾选"),
    RIM_BILL_MATCH_HAND_SAVE("2XQ3TK1S5X7L", "手工匹配保存"),
    RIM_BILL_MATCH_HAND_FINISH("2XQ3UN3U8Z9M", "手工匹配完成");

    private final String permId;
    private final String name;

    RimPermItemEnum(String permId, String name) {
        this.permId = permId;
        this.name = name;
    }

    public String getPermId() {
        return permId;
    }

    public String getName() {
        // The resource key is built from the constant's name, e.g. RimPermItemEnum_ITEM_VIEW, with
        // the Chinese name as the default text, so renaming a constant changes its key.
        return ResManager.loadKDString(name, "RimPermItemEnum_" + name(), "imc-rim-common");
    }
}
