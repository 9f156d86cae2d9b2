// Stand-in for the form platform's event LoadCustomControlMetasArgs: the show parameter of the form being loaded,
// and the control designs the plugins add to its containers ({id: container key, items: [designs]}).
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LoadCustomControlMetasArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final transient List<Map<String, Object>> items = new ArrayList<>();

    public LoadCustomControlMetasArgs(Object source) {
        super(source);
    }

    public List<Map<String, Object>> getItems() {
        return items;
    }
}
