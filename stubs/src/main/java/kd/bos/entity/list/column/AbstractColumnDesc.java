// Stand-in for the form platform's description of a list column while its cells are packed.
package kd.bos.entity.list.column;

public class AbstractColumnDesc {
    private final String key;

    public AbstractColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
