// Stand-in for the form platform's image list: the user uploads an image (kept by the attachment file service) or removes one.
package kd.bos.form.control;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class ImageList extends Control {
    private final List<UploadListener> listeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }

    /** The user uploads an image: it is stored under a new folder and its path is the URL the listeners hear. */
    public String upload(String name, byte[] content) {
        String path = FileServiceFactory.getAttachmentFileService().upload(new FileItem(name,
                "upload/" + java.util.UUID.randomUUID().toString().replace("-", "") + "/" + name, new ByteArrayInputStream(content)));
        listeners.forEach(l -> l.upload(new UploadEvent(this, key, new Object[] {path})));
        return path;
    }

    /** The user removes an image. */
    public void remove(String url) {
        listeners.forEach(l -> l.remove(new UploadEvent(this, key, new Object[] {url})));
    }
}
