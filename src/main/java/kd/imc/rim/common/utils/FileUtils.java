/*
 * Classifies files by extension or type code, converts between file-service paths and download
 * URLs, and reads file bytes. getFileTypeByPath is the shared extension parser behind isExcel,
 * getFileType and getFileContent. getDecodeRealPath recovers the stored path from a download URL
 * so that getAttachmentByte can open the file from the attachment service. getOneDownloadUrl
 * builds the reverse, adding the permission parameters.
 */
package kd.imc.rim.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.url.UrlService;

/**
 * 文件工具：文件类型判断、文件服务的路径和下载地址、读取文件内容
 */
public class FileUtils {

    /**
     * tif and tiff count as images but are not in PREVIEW_TYPES, so ablePreView rejects them.
     */
    private static final List<String> IMAGE_TYPES = Arrays.asList("jpg", "jpeg", "png", "bmp", "gif", "tif", "tiff");

    private static final List<String> EXCEL_TYPES = Arrays.asList("xls", "xlsx");

    /** 可在线预览的扩展名 */
    private static final List<String> PREVIEW_TYPES = Arrays.asList("pdf", "ofd", "jpg", "jpeg", "png", "bmp", "gif");

    /**
     * 可预览的文件类型编码：1 pdf、2 图片、4 ofd、5 word、6 excel、7 ppt、8 txt（3 其他、9 xml 不可预览）。
     * 没有类型时按发票影像处理，可预览
     */
    private static final List<String> PREVIEW_FILE_TYPES = Arrays.asList("1", "2", "4", "5", "6", "7", "8", "ofd");

    private static final String DOWNLOAD_PATH = "/attachment/download.do?path=";

    public static boolean isExcel(String fileName) {
        // Accepts a full file name or URL, unlike isImage, which expects a bare extension.
        return EXCEL_TYPES.contains(getFileTypeByPath(fileName));
    }

    public static boolean isImage(String fileType) {
        return fileType != null && IMAGE_TYPES.contains(fileType.toLowerCase(Locale.ROOT));
    }

    public static boolean isAllowPreviewFileType(String fileType) {
        // Blank input counts as previewable; otherwise the lowercased value must be one of the
        // codes or the literal "ofd".
        return StringUtils.isBlank(fileType) || PREVIEW_FILE_TYPES.contains(fileType.toLowerCase(Locale.ROOT));
    }

    /**
     * 该扩展名能否在线预览
     */
    public static boolean ablePreView(String fileType) {
        return fileType != null && PREVIEW_TYPES.contains(fileType.toLowerCase(Locale.ROOT));
    }

    /**
     * 小写扩展名（不带点），先取文件名的，没有时取地址的；都没有时为空串
     */
    public static String getFileType(String url, String fileName) {
        String type = getFileTypeByPath(fileName);
        return type.isEmpty() ? getFileTypeByPath(url) : type;
    }

    /**
     * 路径或地址的小写扩展名（不带点），忽略查询参数，如 "/a/b.PDF?x=1" 为 "pdf"；没有时为空串
     */
    public static String getFileTypeByPath(String path) {
        if (StringUtils.isBlank(path)) {
            return "";
        }
        // Dropping the query and fragment first, then the directory part, keeps dots in folder
        // names out of the result: "dir.v1/readme" gives "".
        String name = path.split("[?#]")[0];
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * 文件服务中的真实路径：下载地址取 path 参数，再做 URL 解码；空地址返回空串
     */
    public static String getDecodeRealPath(String url) {
        if (StringUtils.isBlank(url)) {
            return "";
        }
        String path = url;
        int index = url.indexOf("path=");
        if (index >= 0) {
            // Only the value of the path parameter up to the next & is kept, so
            // "download.do?path=rim%2Fa.pdf&pkId=1" gives "rim/a.pdf".
            path = StringUtils.substringBefore(url.substring(index + "path=".length()), "&");
        }
        // URLDecoder also turns + into a space.
        return URLDecoder.decode(path, StandardCharsets.UTF_8);
    }

    /**
     * 下载地址：文件服务的路径转为完整下载地址（完整地址保持不变），并带上校验下载权限用的实体、数据和权限项
     */
    public static String getOneDownloadUrl(String url, String entityId, Long pkId, String permItemId) {
        // url must not be null. A value that starts with http is treated as a full address and
        // left unencoded.
        String downloadUrl = url.startsWith("http") ? url
                : UrlService.getDomainContextUrl() + DOWNLOAD_PATH + URLEncoder.encode(url, StandardCharsets.UTF_8);
        // Parameters are joined with & when the address already has a query string.
        return downloadUrl + (downloadUrl.contains("?") ? "&" : "?") + "entityId=" + entityId + "&pkId=" + pkId
                + "&permItemId=" + permItemId;
    }

    /**
     * 从文件服务读取文件内容
     */
    public static byte[] getAttachmentByte(String url) {
        // try-with-resources closes the service stream, and IOException is rethrown unchecked.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(getDecodeRealPath(url))) {
            return getByte(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 文件类型（路径的扩展名）和内容
     */
    public static Pair<String, byte[]> getFileContent(String url) {
        return Pair.of(getFileTypeByPath(getDecodeRealPath(url)), getAttachmentByte(url));
    }

    /**
     * 读取整个流；null 返回空数组
     */
    public static byte[] getByte(InputStream in) {
        if (in == null) {
            return new byte[0];
        }
        try {
            // The stream is read to its end but not closed here, because the caller owns it.
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
