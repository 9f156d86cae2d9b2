// Stand-in for the form platform's list model: the rows of the page being shown.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ListModel {
    private final QueryResult queryResult;

    public ListModel(DynamicObjectCollection rows) {
        this.queryResult = new QueryResult(rows);
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    /** The rows a list query gave. */
    public static class QueryResult {
        private final DynamicObjectCollection collection;

        QueryResult(DynamicObjectCollection collection) {
            this.collection = collection;
        }

        public DynamicObjectCollection getCollection() {
            return collection;
        }
    }
}
