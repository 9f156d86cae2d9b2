// Stand-in for the form platform's listener of attachment marks on an image list (no event used here).
package kd.bos.form.control.events;

public interface AttachmentMarkListener {
}
