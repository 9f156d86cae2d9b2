/*
 * Downloads one attachment for a form. It reads the bytes from the file service, stores them in
 * the temporary file cache under a chosen name, and has the view download that cache URL. A blank
 * address and a read failure reported as UncheckedIOException both end in the same tip, with
 * nothing thrown to the caller.
 */
package kd.imc.rim.formplugin.downloadcenter;

import java.io.ByteArrayInputStream;
import java.io.UncheckedIOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

/**
 * 附件下载
 */
public class AttachFileDownloadService {

    /** 附件信息的键：附件在文件服务中的地址 */
    public static final String ATTACH_URL = "attachUrl";

    /** 附件信息的键：下载的文件名，为空时取地址中的文件名 */
    public static final String ATTACH_NAME = "attachName";

    /**
     * 读出附件，按文件名存为临时文件后让浏览器下载；没有地址或读不到文件时提示
     */
    public void downloadAttachFile(Map<String, String> attachInfo, AbstractFormPlugin plugin) {
        String url = attachInfo.get(ATTACH_URL);
        byte[] content = null;
        try {
            // A blank address skips the read entirely and goes straight to the tip.
            content = StringUtils.isBlank(url) ? null : FileUtils.getAttachmentByte(url);
        } catch (UncheckedIOException e) {
            content = null;
        }
        if (content == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("附件不存在或下载失败", "AttachFileDownloadService_0", "imc-rim-formplugin"));
            return;
        }
        String path = FileUtils.getDecodeRealPath(url);
        // Without a given name, the last path segment is used, for example "rim/x/inv.pdf" gives
        // "inv.pdf". A path without "/" is used whole, since lastIndexOf returns -1.
        String name = StringUtils.defaultIfBlank(attachInfo.get(ATTACH_NAME), path.substring(path.lastIndexOf('/') + 1));
        // The cached copy expires after the timeout from CommonUtils, so the URL is only good for
        // a limited time.
        String tempUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, new ByteArrayInputStream(content),
                CommonUtils.getTempFileMaxTimeout());
        plugin.getView().download(UrlServiceUtils.getDownloadUrl(tempUrl));
    }
}
