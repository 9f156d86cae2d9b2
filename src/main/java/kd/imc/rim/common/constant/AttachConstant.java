/*
 * Holds fixed attachment-type ids and maps a numeric file-type code to an icon path under one
 * shared directory. isLocalIcon tests for that same directory, so both methods depend on ICON_DIR
 * staying shared.
 */
package kd.imc.rim.common.constant;

import org.apache.commons.lang3.StringUtils;

/**
 * 附件：附件类型（bdm_attach_type）和附件图标
 */
public class AttachConstant {

    /** 附件类型“其他”的id，未指定类型的附件归入此类 */
    public static final Long ATTACH_OTHER_CATEGORY_ID = 901L;

    /** 附件类型“销货清单”的id，销货清单页在缓存中以它作为 invoiceType，不与发票类型编码重复 */
    public static final Long ATTACH_LIST_CATEGORY_ID = 902L;

    private static final String ICON_DIR = "/images/pc/rim/attach/";

    /** 文件类型编码对应的图标：1 pdf、2 图片、3 其他、4 ofd、5 word、6 excel、7 ppt、8 txt、9 xml */
    private static final String[] ICONS = {"pdf", "image", "other", "ofd", "word", "excel", "ppt", "txt", "xml"};

    /**
     * 文件类型的图标相对地址，如 "/images/pc/rim/attach/pdf.png"；未知类型为空串
     */
    public static String getAttachIconUrl(String fileType) {
        // Only a single digit 1 to 9 is accepted, and code n maps to ICONS[n - 1]: "4" gives index
        // 3, ofd, while "0", "10" or null give -1 and an empty string.
        int index = fileType != null && fileType.matches("[1-9]") ? Integer.parseInt(fileType) - 1 : -1;
        return index < 0 ? "" : ICON_DIR + ICONS[index] + ".png";
    }

    /**
     * 地址是否为文件类型图标（可带域名），不是真实的文件快照
     */
    public static boolean isLocalIcon(String url) {
        return StringUtils.contains(url, ICON_DIR);
    }
}
