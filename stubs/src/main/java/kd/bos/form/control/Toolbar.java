// Stand-in for the form platform's toolbar: fires item clicks to its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    /** Removes these items from the items the view was given for this toolbar (updateControlMetadata "items"). */
    @SuppressWarnings("unchecked")
    public void deleteControls(String[] itemKeys) {
        java.util.Map<String, Object> meta = ((kd.bos.stub.FormView) view).metadata.get(key);
        if (meta != null && meta.get("items") instanceof List) {
            java.util.List<String> keys = java.util.Arrays.asList(itemKeys);
            ((List<java.util.Map<String, Object>>) meta.get("items")).removeIf(item -> keys.contains(String.valueOf(item.get("key"))));
        }
    }

    /** The platform fires a click of one item to the toolbar's listeners. */
    public void itemClick(String itemKey, String operationKey) {
        kd.bos.form.control.events.BeforeItemClickEvent before = new kd.bos.form.control.events.BeforeItemClickEvent(this, itemKey, operationKey);
        new ArrayList<>(itemClickListeners).forEach(l -> l.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.itemClick(new ItemClickEvent(this, itemKey, operationKey));
        }
    }

    private final java.util.Map<String, kd.bos.entity.BadgeInfo> badges = new java.util.HashMap<>();

    public void setBadgeInfo(String itemKey, kd.bos.entity.BadgeInfo badge) {
        badges.put(itemKey, badge);
    }

    public kd.bos.entity.BadgeInfo getBadgeInfo(String itemKey) {
        return badges.get(itemKey);
    }

    private final List<kd.bos.form.control.events.UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(kd.bos.form.control.events.UploadListener listener) {
        uploadListeners.add(listener);
    }

    /**
     * The user chooses files (name → content) for an upload item: the platform fires beforeUpload, stores
     * them in the file service, fires upload (which may cancel), then afterUpload with their URLs;
     * a business exception stops it and is shown as an error notification, as for the other user actions.
     */
    public void upload(String itemKey, java.util.Map<String, byte[]> files) {
        List<java.util.Map<String, Object>> infos = new ArrayList<>();
        List<Object> urls = new ArrayList<>();
        files.forEach((name, content) -> {
            infos.add(new java.util.HashMap<>(java.util.Map.of("name", name)));
            urls.add(kd.bos.fileservice.FileServiceFactory.upload(name, content));
        });
        kd.bos.form.control.events.BeforeUploadEvent before = new kd.bos.form.control.events.BeforeUploadEvent(this, infos);
        kd.bos.form.control.events.UploadEvent upload = new kd.bos.form.control.events.UploadEvent(this, itemKey, urls.toArray());
        ((kd.bos.stub.FormView) view).guarded(() -> {
            uploadListeners.forEach(l -> l.beforeUpload(before));
            uploadListeners.forEach(l -> l.upload(upload));
            if (!upload.isCancel()) {
                uploadListeners.forEach(l -> l.afterUpload(new kd.bos.form.control.events.UploadEvent(this, itemKey, urls.toArray())));
            }
        });
    }
}
