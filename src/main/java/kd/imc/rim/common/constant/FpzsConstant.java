/*
 * Reads invoice-assistant settings under one configuration group: per-operation tip overrides and
 * the show_pdf switch. It also supplies a fixed map from operation keys to permission item ids.
 * getPdfUrl reads a PDF address from item JSON under either of two key spellings.
 */
package kd.imc.rim.common.constant;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

import kd.imc.rim.common.utils.RimConfigUtils;

/**
 * 发票助手（rim_fpzs）的操作权限、提示和展示配置
 */
public class FpzsConstant {

    private static final String FPZS_CONFIG = "rim_fpzs";

    /**
     * 操作键（采集方式）对应的权限项id
     */
    public static Map<String, Object> createPermMap() {
        // A new map is built on every call, so callers may change it freely; an initial capacity
        // of 16 holds the ten entries without resizing.
        Map<String, Object> permMap = new HashMap<>(16);
        permMap.put("operate_upload", "1PAF60J9M7WZ");
        permMap.put("pc_oversea_file_upload", "2XQ3VQ5W0B2N");
        permMap.put("operate_scanner", "2XQ3W1A4C6DP");
        permMap.put("operate_company", "2XQ3W2B5D7EQ");
        permMap.put("operate_input", "2XQ3W3C6E8FR");
        permMap.put("operate_scan_gun", "2XQ3W4D7F9GS");
        permMap.put("operate_oversea_input", "2XQ3W5E8G1HT");
        permMap.put("operate_attach_upload", "2XQ3W6F9H2JU");
        permMap.put("operate_attach_list", "2XQ3W7G1J3KV");
        permMap.put("operate_attach_scanner", "2XQ3W8H2K4LW");
        return permMap;
    }

    /**
     * 操作的提示文字：发票助手配置中 “操作键_tip” 的值，未配置时为默认提示
     */
    public static String getOperateTip(String defaultTip, String operateKey) {
        // The configuration key is the operation key plus "_tip", e.g. operate_upload_tip, and a
        // blank value falls back to the caller's default.
        String tip = RimConfigUtils.getConfig(FPZS_CONFIG, operateKey + "_tip");
        return StringUtils.isBlank(tip) ? defaultTip : tip;
    }

    /**
     * 发票或附件的 PDF 地址，没有时为空串
     */
    public static String getPdfUrl(JSONObject item) {
        if (item == null) {
            return "";
        }
        String pdfUrl = item.getString("pdfUrl");
        // The camel-case key wins when it has text; the lower-case key is tried only when the
        // first is blank, and a null result becomes an empty string.
        if (StringUtils.isBlank(pdfUrl)) {
            pdfUrl = item.getString("pdfurl");
        }
        return StringUtils.defaultString(pdfUrl);
    }

    /**
     * 查看发票时是否直接展示 PDF（发票助手配置 show_pdf 为 1）
     */
    public static boolean isShowPdf() {
        // Any value other than exactly "1", including a missing setting, means false.
        return "1".equals(RimConfigUtils.getConfig(FPZS_CONFIG, "show_pdf"));
    }
}
