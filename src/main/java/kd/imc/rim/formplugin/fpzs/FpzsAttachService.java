/*
 * Saves files uploaded through the invoice assistant as rim_attach records and picks their preview
 * images. The attach_type code written by saveAttach is the one getPreviewIconFullUrl reads: type
 * 2 previews the image itself, and every other code shows the icon AttachConstant returns for it.
 */
package kd.imc.rim.formplugin.fpzs;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * 发票助手的附件（rim_attach）：保存上传的文件，附件的预览图标
 */
public class FpzsAttachService {

    /** 文件类型编码（见 AttachConstant）：1 pdf、2 图片、3 其他、4 ofd、5 word、6 excel、7 ppt、8 txt、9 xml */
    private static final String[][] FILE_TYPES = {{"1", "pdf"}, {"4", "ofd"}, {"5", "doc", "docx"},
        {"6", "xls", "xlsx"}, {"7", "ppt", "pptx"}, {"8", "txt"}, {"9", "xml"}};

    /**
     * 把文件服务中 url 处的文件存为附件（类型“其他”，记在当前用户和页面参数的收票用户名下），返回它；没有地址时为 null
     */
    public static DynamicObject saveAttach(String name, String url, AbstractFormPlugin plugin) {
        if (StringUtils.isBlank(url)) {
            return null;
        }
        DynamicObject attach = BusinessDataServiceHelper.newDynamicObject("rim_attach");
        // Each save gets a fresh random attachment number, so saving the same URL twice creates
        // two records.
        attach.set("attach_no", UUID.randomUUID());
        attach.set("attach_name", name);
        attach.set("original_name", name);
        attach.set("attach_url", url);
        // The extension comes from the URL or name and is turned into a type code by getFileType.
        attach.set("attach_type", getFileType(FileUtils.getFileType(url, name)));
        attach.set("attach_category", AttachConstant.ATTACH_OTHER_CATEGORY_ID);
        attach.set("user", RequestContext.get().getUserId());
        // The receiving user comes from the form's custom parameters, so this needs a plugin
        // opened with them.
        attach.set("rim_user", FpzsMainService.getCustomParam(plugin).get("rim_user"));
        attach.set("remark", "");
        attach.set("create_time", new Date());
        attach.set("update_time", new Date());
        SaveServiceHelper.save(new DynamicObject[] {attach});
        return attach;
    }

    private static String getFileType(String extension) {
        // Images are checked first, so any image extension maps to "2" before the table is
        // consulted.
        if (FileUtils.isImage(extension)) {
            return "2";
        }
        // Within each entry, index 0 is the code and the rest are extensions compared exactly, for
        // example "docx" gives "5". Anything not listed falls back to "3".
        for (String[] type : FILE_TYPES) {
            for (int i = 1; i < type.length; i++) {
                if (type[i].equals(extension)) {
                    return type[0];
                }
            }
        }
        return "3";
    }

    /**
     * 附件预览图的完整地址：图片为其下载地址，其余为文件类型的图标
     */
    public static String getPreviewIconFullUrl(DynamicObject attach) {
        String domain = UrlService.getDomainContextUrl();
        String url = attach.getString("attach_url");
        if ("2".equals(attach.getString("attach_type"))) {
            // Builds the same download URL as UrlServiceUtils does for file-service paths.
            // Addresses starting with "http" pass through unchanged, and a null attach_url throws
            // here.
            return url.startsWith("http") ? url
                    : domain + "/attachment/download.do?path=" + URLEncoder.encode(url, StandardCharsets.UTF_8);
        }
        return domain + AttachConstant.getAttachIconUrl(attach.getString("attach_type"));
    }
}
