/*
 * Turns stored file paths into browser URLs and decides how a file should be previewed.
 * getDownloadUrl is the one place paths become URLs. The preview helper first resolves a type code
 * or extension into a preview type and then builds the URL through getDownloadUrl.
 */
package kd.imc.rim.common.utils.itextpdf;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.url.UrlService;
import kd.imc.rim.common.utils.FileUtils;

/**
 * 文件的访问地址：文件服务的路径转为浏览器可打开的下载或预览地址
 */
public class UrlServiceUtils {

    private static final String DOWNLOAD_PATH = "/attachment/download.do?path=";

    /**
     * 下载地址：空为空串，完整地址不变，站点内的资源（以 / 开头，如图标）加上站点地址，其余为文件服务路径
     */
    public static String getDownloadUrl(String path) {
        if (StringUtils.isBlank(path)) {
            return "";
        }
        // Anything starting with "http", including https, is treated as a complete URL and
        // returned unchanged.
        if (path.startsWith("http")) {
            return path;
        }
        String domain = UrlService.getDomainContextUrl();
        // A file-service path is URL-encoded whole, for example "rim/a b.pdf" becomes domain +
        // "/attachment/download.do?path=rim%2Fa+b.pdf".
        return path.startsWith("/") ? domain + path : domain + DOWNLOAD_PATH + URLEncoder.encode(path, StandardCharsets.UTF_8);
    }

    public static Map<String, String> getAttachmentPreviewUrlAndType(String url, String type, String fileName) {
        return getAttachmentPreviewUrlAndType(url, type, fileName, false);
    }

    /**
     * 文件的预览：url 为下载地址，type 为预览方式 pdf、image、ofd 或文件扩展名。type 可为文件类型编码（1 pdf、2 图片、4 ofd）
     * 或扩展名；isImage 时按图片预览；都没有时取文件名或地址的扩展名
     */
    public static Map<String, String> getAttachmentPreviewUrlAndType(String url, String type, String fileName, boolean isImage) {
        // Codes 1, 2 and 4 map to pdf, image and ofd. Any other non-blank type is used lowercased,
        // so "PDF" gives "pdf" and "9" stays "9". A blank type falls back to the extension from
        // the URL or file name.
        String previewType = "1".equals(type) ? "pdf" : "2".equals(type) ? "image" : "4".equals(type) ? "ofd"
                : StringUtils.defaultIfBlank(type, FileUtils.getFileType(url, fileName)).toLowerCase();
        Map<String, String> map = new HashMap<>(4);
        map.put("url", getDownloadUrl(url));
        // Any image extension, or the isImage flag, collapses to the single preview type "image".
        map.put("type", isImage || FileUtils.isImage(previewType) ? "image" : previewType);
        if (StringUtils.isNotBlank(fileName)) {
            map.put("fileName", fileName);
        }
        return map;
    }

    /**
     * 文件服务读出的文件内容（文件服务保存的是原文件，无须解码）
     */
    public static InputStream getAttachmentDecodedStream(InputStream in) {
        return in;
    }
}
