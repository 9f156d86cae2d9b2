// Stand-in for the form platform's file service factory: the attachment service keeps its files in a temp folder.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileServiceFactory {
    /** The folder that holds the attachment files, one file per path. */
    public static final Path ROOT = Paths.get(System.getProperty("java.io.tmpdir"), "kd-bos-files");

    private static final FileService ATTACHMENT = path -> {
        try {
            return Files.newInputStream(ROOT.resolve(path.replaceFirst("^/+", "")));
        } catch (IOException e) {
            throw new UncheckedIOException("file not found: " + path, e);
        }
    };

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }

    /** Keeps an uploaded file under a new folder and returns its download URL, which ends with "/" + name. */
    public static String upload(String name, byte[] content) {
        String path = "upload/" + java.util.UUID.randomUUID().toString().replace("-", "") + "/" + name;
        try {
            Files.createDirectories(ROOT.resolve(path).getParent());
            Files.write(ROOT.resolve(path), content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return kd.bos.url.UrlService.getDomainContextUrl() + "/attachment/download.do?path=" + path;
    }
}
