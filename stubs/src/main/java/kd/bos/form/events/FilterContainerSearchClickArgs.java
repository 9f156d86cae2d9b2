// Stand-in for the form platform's event of a search click in a list's filter panel.
package kd.bos.form.events;

import kd.bos.filter.SearchClickEvent;

public class FilterContainerSearchClickArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(Object source, SearchClickEvent searchClickEvent) {
        super(source);
        this.searchClickEvent = searchClickEvent;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }
}
