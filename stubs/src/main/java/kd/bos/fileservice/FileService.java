// Stand-in for the form platform's file service: files kept under a temp folder, by path.
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {
    InputStream getInputStream(String path);
}
