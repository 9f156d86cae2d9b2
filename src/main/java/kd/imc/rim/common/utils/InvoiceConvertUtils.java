/*
 * Maps an invoice code and number to a type code using pattern checks. checkInvoiceType runs the
 * blockchain tests first, then the 10-digit rules, then the 12-digit rules; the other three
 * methods are the blockchain tests it uses.
 */
package kd.imc.rim.common.utils;

/**
 * 由发票代码（和号码）判断发票类型，得到发票云的类型编码（见 InputInvoiceTypeEnum 的 awsType）：
 * 10位代码的第8位 1、5 为增值税专用发票，3、6 为增值税普通发票；12位代码以 0 开头的按末两位：04、05 普通发票，
 * 06、07 卷票，11 电子普通发票，12 通行费电子普通发票，13 电子专用发票；以 1 开头、第8位为 2 的为机动车销售统一发票。
 * 区块链电子发票为12位代码、8位号码，深圳的代码以 144031 开头，云南的以 1530 开头，按电子普通发票查验
 */
public class InvoiceConvertUtils {

    private static final String SHENZHEN_BLOCKCHAIN = "144031";

    private static final String YUNNAN_BLOCKCHAIN = "1530";

    /**
     * 发票云的类型编码，无法判断时为空串
     */
    public static String checkInvoiceType(String invoiceCode, String invoiceNo) {
        String code = StringUtils.trimToEmpty(invoiceCode);
        // The code is trimmed first; anything other than exactly 10 or 12 digits gives the empty
        // string.
        if (!code.matches("\\d{10}|\\d{12}")) {
            return "";
        }
        // These checks run before the suffix rules, so a matching blockchain code never reaches
        // them.
        if (isBlockChainType(code, invoiceNo) || isYunNanBlockchain(code, invoiceNo)) {
            return "1";
        }
        char eighth = code.charAt(7);
        if (code.length() == 10) {
            return eighth == '1' || eighth == '5' ? "4" : eighth == '3' || eighth == '6' ? "3" : "";
        }
        // A 12-digit code that starts with 1 returns "12" or "" and never reaches the suffix
        // switch.
        if (code.charAt(0) == '1') {
            return eighth == '2' ? "12" : "";
        }
        // The last two digits decide the remaining cases; for example, a 12-digit code that starts
        // with 0 and ends in 13 gives "2".
        switch (code.substring(10)) {
            case "04": case "05": return "3";
            case "06": case "07": return "5";
            case "11": return "1";
            case "12": return "15";
            case "13": return "2";
            default: return "";
        }
    }

    /**
     * 深圳区块链电子发票（12位代码、8位号码）
     */
    public static boolean isBlockChainType(String invoiceCode, String invoiceNo) {
        return isBlockchain(invoiceCode) && StringUtils.trimToEmpty(invoiceNo).matches("\\d{8}");
    }

    public static boolean isYunNanBlockchain(String invoiceCode, String invoiceNo) {
        String code = StringUtils.trimToEmpty(invoiceCode);
        return code.matches("\\d{12}") && code.startsWith(YUNNAN_BLOCKCHAIN) && StringUtils.trimToEmpty(invoiceNo).matches("\\d{8}");
    }

    /**
     * 代码是否为区块链电子发票的代码
     */
    public static boolean isBlockchain(String invoiceCode) {
        String code = StringUtils.trimToEmpty(invoiceCode);
        return code.matches("\\d{12}") && code.startsWith(SHENZHEN_BLOCKCHAIN);
    }
}
