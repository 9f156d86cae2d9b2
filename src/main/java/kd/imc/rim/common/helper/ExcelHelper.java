/*
 * Serves an Excel template bundled on the classpath. It loads the template as a resource, saves it
 * to the temporary file cache and starts a browser download of the returned URL.
 */
package kd.imc.rim.common.helper;

import java.io.IOException;
import java.io.InputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Excel 模板
 */
public class ExcelHelper {

    /** 临时文件有效期 */
    private static final int TEMP_FILE_TIMEOUT = 5000;

    /**
     * 下载随产品发布的模板(类路径 dir/fileName)：存为临时文件后由浏览器下载
     */
    public static void downloadTemplate(AbstractFormPlugin plugin, String dir, String fileName) {
        // try-with-resources closes the stream both after caching and when the resource is
        // missing.
        try (InputStream in = ExcelHelper.class.getClassLoader().getResourceAsStream(dir + "/" + fileName)) {
            // A missing resource shows an error notification instead of throwing.
            if (in == null) {
                plugin.getView().showErrorNotification(String.format(
                        ResManager.loadKDString("模板文件%s不存在", "ExcelHelper_0", "imc-rim-common"), fileName));
                return;
            }
            // The URL stays valid only as long as the cached temp file lives, which is
            // TEMP_FILE_TIMEOUT.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, TEMP_FILE_TIMEOUT);
            plugin.getView().download(url);
        } catch (IOException e) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("读取模板文件%s失败", "ExcelHelper_1", "imc-rim-common"), fileName));
        }
    }
}
