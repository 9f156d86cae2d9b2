// Stand-in for the form platform's field property, the base of the typed properties: name, display name and
// the compare types a filter offers for its kind.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterField;

public abstract class FieldProp extends DynamicProperty implements IFieldHandle {
    private String name;
    private final String[] compareTypes;

    /** compareTypes: id, name, id, name… */
    protected FieldProp(String kind, String... compareTypes) {
        super(null, kind);
        this.compareTypes = compareTypes;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDisplayName(LocaleString displayName) {
        setDisplayName(displayName == null ? null : displayName.toString());
    }

    public FilterField createFilterField(MainEntityType entityType, String fieldName) {
        List<CompareTypeDto> types = new ArrayList<>();
        for (int i = 0; i < compareTypes.length; i += 2) {
            types.add(new CompareTypeDto(compareTypes[i], compareTypes[i + 1]));
        }
        return new FilterField(fieldName, getDisplayNameText(), types, comboItems());
    }

    protected Map<String, String> comboItems() {
        return null;
    }
}
