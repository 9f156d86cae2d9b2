// Stand-in for the form platform's compare types of a list's column filter.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    THISYEAR("91");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
