// Stand-in for the form platform's compare type (operator) offered by a filter column.
package kd.bos.entity.filter;

public class CompareTypeDto {
    private final String id;
    private final String name;

    public CompareTypeDto(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
