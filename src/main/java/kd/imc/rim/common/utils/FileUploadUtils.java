/*
 * Stores uploaded streams in one of two ways. They go either permanently into the attachment file
 * service, under a per-tenant, per-day directory built by getInvoiceDir, or into expiring
 * temporary files whose download is tied to an entity permission item.
 */
package kd.imc.rim.common.utils;

import java.io.InputStream;
import java.util.Date;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;

/**
 * 文件上传：附件文件服务和临时文件
 */
public class FileUploadUtils {

    /**
     * 把文件存入附件文件服务的 path 下，返回其路径
     */
    public static String upload(String path, String fileName, InputStream in) {
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path, in));
    }

    /**
     * 某类文件在附件文件服务中的目录，按租户和日期分开，以 / 结尾，如 rim/tenant/invoice/20260301/
     */
    public static String getInvoiceDir(String type) {
        // The date part uses the server's current day, so uploads made on different days land in
        // different folders.
        return "rim/" + RequestContext.get().getTenantId() + "/" + type + "/" + DateUtils.format(new Date(), "yyyyMMdd") + "/";
    }

    /**
     * 存为临时文件，返回在 timeout 内可下载的地址；下载时按实体 entityId 的权限项 permItemId 校验
     */
    public static String getTempFileUrl(String fileName, InputStream in, int timeout, String entityId, String permItemId) {
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, timeout);
        // The grant is registered after saving because the URL is known only then; both use the
        // same timeout, so the grant and the file expire together.
        PermissionUtils.addTempFilePermission(url, entityId, permItemId, timeout);
        return url;
    }
}
