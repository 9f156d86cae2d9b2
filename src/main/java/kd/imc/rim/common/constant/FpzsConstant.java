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
     * 操作键对应的权限项id
     */
    public static Map<String, Object> createPermMap() {
        Map<String, Object> permMap = new HashMap<>(4);
        permMap.put("operate_upload", "1PAF60J9M7WZ");
        permMap.put("pc_oversea_file_upload", "2XQ3VQ5W0B2N");
        return permMap;
    }

    /**
     * 操作的提示文字：发票助手配置中 “操作键_tip” 的值，未配置时为默认提示
     */
    public static String getOperateTip(String defaultTip, String operateKey) {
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
        if (StringUtils.isBlank(pdfUrl)) {
            pdfUrl = item.getString("pdfurl");
        }
        return StringUtils.defaultString(pdfUrl);
    }

    /**
     * 查看发票时是否直接展示 PDF（发票助手配置 show_pdf 为 1）
     */
    public static boolean isShowPdf() {
        return "1".equals(RimConfigUtils.getConfig(FPZS_CONFIG, "show_pdf"));
    }
}
