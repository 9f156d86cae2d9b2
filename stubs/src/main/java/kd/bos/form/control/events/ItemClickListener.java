// Stand-in for the form platform's toolbar item click listener.
package kd.bos.form.control.events;

public interface ItemClickListener {
    default void itemClick(ItemClickEvent evt) {
    }

    default void beforeItemClick(BeforeItemClickEvent evt) {
    }
}
