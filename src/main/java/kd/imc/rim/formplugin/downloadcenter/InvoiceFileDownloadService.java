/*
 * Finds and reads invoice files using rim_invoice_file and the file service. downloadInvoiceFile
 * chooses one URL per serial number; downloadInvoiceOneFilesUrl reads it and reports its
 * extension. downloadFilesZip reads many URLs into memory and packs them into one zip with a size
 * cap, and the name helper builds download names from configured invoice fields. All reads go
 * through read(), which treats a blank address or an UncheckedIOException as "no file".
 */
package kd.imc.rim.formplugin.downloadcenter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.RimConfigUtils;

/**
 * 发票文件下载：发票的原文件是发票文件 rim_invoice_file 中原文件类型 original_type（1 pdf、2 图片、4 ofd、9 xml）的文件，
 * 没有时依次取 pdf、ofd、图片、票面快照
 */
public class InvoiceFileDownloadService {

    /** 打包下载的附件总大小上限 50M */
    private static final long MAX_ZIP_SIZE = 50L * 1024 * 1024;

    /**
     * Maps each original-type code to the column holding that file's address; the map is
     * immutable.
     */
    private static final Map<String, String> ORIGINAL_URL = Map.of("1", "pdf_url", "2", "image_url", "4", "ofd_url", "9", "xml_url");

    /**
     * 发票原文件的地址，没有文件时为 null
     */
    public String downloadInvoiceFile(String serialNo) {
        DynamicObject file = QueryServiceHelper.queryOne("rim_invoice_file", "original_type,pdf_url,ofd_url,image_url,xml_url,snapshot_url",
                new QFilter("serial_no", "=", serialNo).toArray());
        if (file == null) {
            return null;
        }
        String originalType = StringUtils.defaultString(file.getString("original_type"));
        // An unknown or empty original_type yields no URL and falls straight through to the
        // fallback order.
        String url = ORIGINAL_URL.containsKey(originalType) ? file.getString(ORIGINAL_URL.get(originalType)) : null;
        // Each step only fills a still-blank URL, so the first non-blank of pdf, ofd, image and
        // snapshot wins. For example, type 9 with an empty xml_url but a pdf present gives
        // pdf_url.
        for (String field : new String[] {"pdf_url", "ofd_url", "image_url", "snapshot_url"}) {
            url = StringUtils.isBlank(url) ? file.getString(field) : url;
        }
        // An empty or blank address is returned as null, so callers test only for null.
        return StringUtils.defaultIfBlank(url, null);
    }

    /**
     * 把文件（地址 → 文件名）打成一个 zip：left 为是否超过 50M（超过时不打包，right 为 null），right 为 zip；
     * 一个文件都读不到时为 null
     */
    public Pair<Boolean, InputStream> downloadFilesZip(Map<String, String> urlToName) {
        Map<String, byte[]> files = new LinkedHashMap<>();
        long size = 0;
        for (Map.Entry<String, String> entry : urlToName.entrySet()) {
            // Unreadable files are skipped silently and do not count toward the size.
            byte[] content = read(entry.getKey());
            if (content != null) {
                String name = StringUtils.defaultIfBlank(entry.getValue(), "attach");
                // A blank name becomes "attach". A repeated name gets the current file count as a
                // prefix, for example a second "a.pdf" after one stored file becomes "1_a.pdf".
                files.put(files.containsKey(name) ? files.size() + "_" + name : name, content);
                size += content.length;
            }
        }
        if (files.isEmpty()) {
            return null;
        }
        // The cap applies to the raw total of all files, checked after everything has been read
        // into memory. Above 50M no zip is built.
        if (size > MAX_ZIP_SIZE) {
            return Pair.of(Boolean.TRUE, null);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the archive's end, which is why the bytes are taken
        // only after this block.
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                addZipEntry(zos, file.getKey(), new ByteArrayInputStream(file.getValue()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Pair.of(Boolean.FALSE, new ByteArrayInputStream(out.toByteArray()));
    }

    /**
     * Copies the whole input into one entry. The caller keeps ownership of both streams.
     */
    public void addZipEntry(ZipOutputStream zos, String entryName, InputStream in) throws IOException {
        zos.putNextEntry(new ZipEntry(entryName));
        in.transferTo(zos);
        zos.closeEntry();
    }

    /**
     * 发票原文件：left 为扩展名，right 为内容；没有文件或读不到时为 null
     */
    public Pair<String, InputStream> downloadInvoiceOneFilesUrl(String serialNo) {
        String url = downloadInvoiceFile(serialNo);
        byte[] content = read(url);
        // The extension comes from the decoded real path, not from the URL as stored.
        return content == null ? null : Pair.of(FileUtils.getFileTypeByPath(FileUtils.getDecodeRealPath(url)), new ByteArrayInputStream(content));
    }

    /**
     * 按配置的命名规则（收票管理配置 download_file_name：发票池的字段，逗号分隔，如 invoice_no,saler_name）取文件名（不含扩展名），
     * 各字段的值以 _ 连接；未配置或发票不存在时为空串
     */
    public String getDownloadInvoiceFiLeNameByConfig(String serialNo) {
        List<String> fields = CommonUtils.getMultiValues(RimConfigUtils.getConfig("download_file_name")).stream()
                .filter(field -> field.matches("\\w+")).collect(Collectors.toList());
        DynamicObject invoice = fields.isEmpty() ? null : QueryServiceHelper.queryOne("rim_invoice", String.join(",", fields),
                new QFilter("serial_no", "=", serialNo).toArray());
        // Values are joined in configured order, for example "001" and "X" give "001_X". A null
        // field becomes empty, so a result like "001_" is possible.
        return invoice == null ? "" : fields.stream().map(field -> StringUtils.defaultString(invoice.getString(field))).collect(Collectors.joining("_"));
    }

    private static byte[] read(String url) {
        try {
            return StringUtils.isBlank(url) ? null : FileUtils.getAttachmentByte(url);
        } catch (UncheckedIOException e) {
            return null;
        }
    }
}
