/*
 * Builds text and color styles for tags on mobile invoice pages. createTagStyle only computes a
 * map from a tag's value. setTagStyle pushes a given style into a control on the plugin's view and
 * makes that control visible.
 */
package kd.imc.rim.common.h5;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.BigDecimalUtil;

/**
 * 移动端发票的标签：发票类型、查验状态（0 未查验、1 已查验、2 查验失败）、报销状态（1 未报销、30 审核中、60 已报销、65 已入账）
 */
public class H5InvoiceListService {

    /**
     * Each pair is {background, foreground}. createTagStyle reads index 0 as backColor and index 1
     * as foreColor.
     */
    private static final String[] BLUE = {"#E8F1FF", "#276FF5"};
    private static final String[] GREEN = {"#E8F8EE", "#1BA854"};
    private static final String[] RED = {"#FFECEB", "#FB2323"};
    private static final String[] GRAY = {"#F2F2F2", "#666666"};
    private static final String[] ORANGE = {"#FFF4E6", "#FF991C"};

    /**
     * The form plugin whose view owns the tags. Only setTagStyle uses it.
     */
    private final AbstractFormPlugin plugin;

    public H5InvoiceListService(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * 标签（tagType：invoice_type、check_status、expense_status）按 tagValues 中其值的样式 {text, backColor, foreColor}；
     * 值没有样式时为空
     */
    public Map<String, String> createTagStyle(Map<String, Object> tagValues, String tagType) {
        Map<String, String> style = new HashMap<>(4);
        Object value = tagValues.get(tagType);
        String text = null;
        // Gray is the default and stays for states without their own color, such as unchecked 0 or
        // not reimbursed 1.
        String[] colors = GRAY;
        // A missing value returns an empty map, and so does an unknown tagType or code, because
        // text stays null.
        if (value == null) {
            return style;
        } else if ("invoice_type".equals(tagType)) {
            // The value may be a number or a string. It is converted to a decimal and then to a
            // long type id.
            text = InputInvoiceTypeEnum.getInvoiceType(BigDecimalUtil.transDecimal(value).longValue()).getName();
            colors = BLUE;
        } else if ("check_status".equals(tagType)) {
            switch (value.toString()) {
                case "0": text = ResManager.loadKDString("未查验", "H5InvoiceListService_0", "imc-rim-common"); break;
                case "1": text = ResManager.loadKDString("已查验", "H5InvoiceListService_1", "imc-rim-common"); colors = GREEN; break;
                case "2": text = ResManager.loadKDString("查验失败", "H5InvoiceListService_2", "imc-rim-common"); colors = RED; break;
                default: break;
            }
        } else if ("expense_status".equals(tagType)) {
            switch (value.toString()) {
                case "1": text = ResManager.loadKDString("未报销", "H5InvoiceListService_3", "imc-rim-common"); break;
                case "30": text = ResManager.loadKDString("审核中", "H5InvoiceListService_4", "imc-rim-common"); colors = ORANGE; break;
                case "60": text = ResManager.loadKDString("已报销", "H5InvoiceListService_5", "imc-rim-common"); colors = GREEN; break;
                case "65": text = ResManager.loadKDString("已入账", "H5InvoiceListService_6", "imc-rim-common"); colors = GREEN; break;
                default: break;
            }
        }
        // Colors are added only together with text, so an empty map means there is no tag to show.
        if (text != null) {
            style.put("text", text);
            style.put("backColor", colors[0]);
            style.put("foreColor", colors[1]);
        }
        return style;
    }

    /**
     * 设置标签的文字和颜色，并显示它
     */
    public void setTagStyle(String tagKey, String text, String backColor, String foreColor, String borderColor) {
        Map<String, Object> style = new HashMap<>(4);
        // The text is passed as a LocaleString, while the colors stay plain strings.
        style.put("text", new LocaleString(text));
        style.put("backColor", backColor);
        style.put("foreColor", foreColor);
        style.put("borderColor", borderColor);
        plugin.getView().updateControlMetadata(tagKey, style);
        plugin.getView().setVisible(Boolean.TRUE, tagKey);
    }
}
