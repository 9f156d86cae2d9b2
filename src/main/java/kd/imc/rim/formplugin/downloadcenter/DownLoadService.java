/*
 * Uploads a generated local file to the attachment file service under rim/downloadcenter/<random
 * id>/<fileName> and returns the stored path. The random folder keeps same-named files from
 * different runs apart. The input stream is closed either way. An IOException becomes
 * KDBizException with code 0033.
 */
package kd.imc.rim.formplugin.downloadcenter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * 下载中心的文件
 */
public class DownLoadService {

    /**
     * 把生成的文件存入附件文件服务，返回其路径（下载中心记录的 detail_url）
     */
    public String upload(String fileName, File file) {
        String path = "rim/downloadcenter/" + UUID.randomUUID() + "/" + fileName;
        try (InputStream in = new FileInputStream(file)) {
            return FileUploadUtils.upload(path, fileName, in);
        } catch (IOException e) {
            throw new KDBizException(e, new ErrorCode("0033", ResManager.loadKDString("文件上传失败。", "DownLoadService_0", "imc-rim-formplugin")));
        }
    }
}
