// Stand-in for the form platform's temp file service: keeps files in a temp folder and gives URLs it can read back.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

public class TempFileCache {
    private static final String PREFIX = "/tempfile/download.do?id=";
    private Path folder;

    /** Stores the stream as a temp file and returns its URL (the timeout is kept by the platform, not here). */
    public synchronized String saveAsUrl(String name, InputStream in, int timeout) {
        try {
            if (folder == null) {
                folder = Files.createTempDirectory("tempfile");
            }
            String id = UUID.randomUUID().toString().replace("-", "");
            Files.createDirectory(folder.resolve(id));
            Files.copy(in, folder.resolve(id).resolve(name));
            return PREFIX + id + "&name=" + name;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The content behind a URL this cache gave, or null for any other URL. */
    public synchronized InputStream getInputStream(String url) throws IOException {
        if (folder == null || url == null || !url.startsWith(PREFIX)) {
            return null;
        }
        String[] parts = url.substring(PREFIX.length()).split("&name=", 2);
        Path file = folder.resolve(parts[0]).resolve(parts[1]);
        return Files.exists(file) ? Files.newInputStream(file) : null;
    }
}
