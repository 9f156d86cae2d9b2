// Stand-in for the form platform's file service: files kept under a temp folder, by path.
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {
    InputStream getInputStream(String path);

    /** Keeps the file under its path (replacing an older one) and returns the path. */
    default String upload(FileItem item) {
        java.nio.file.Path file = FileServiceFactory.ROOT.resolve(item.getPath().replaceFirst("^/+", ""));
        try {
            java.nio.file.Files.createDirectories(file.getParent());
            java.nio.file.Files.copy(item.getInputStream(), file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return item.getPath();
    }
}
