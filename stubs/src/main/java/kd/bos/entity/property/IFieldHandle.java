// Stand-in for the form platform's field handle: a property that can make its filter field.
package kd.bos.entity.property;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;

public interface IFieldHandle {
    FilterField createFilterField(MainEntityType entityType, String fieldName);
}
