// Stand-in for the form platform's list column base: its key and the field it shows.
package kd.bos.list;

public abstract class AbstractListColumn implements IListColumn {
    private String key;
    private String listFieldKey;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }
}
