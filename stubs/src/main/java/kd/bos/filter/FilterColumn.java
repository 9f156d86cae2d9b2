// Stand-in for the form platform's filter panel column: the field it filters and the entity it belongs to.
package kd.bos.filter;

import kd.bos.entity.MainEntityType;

public class FilterColumn {
    private String fieldName;
    private MainEntityType entityType;
    private Object context;
    private String entryEntity;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public Object getContext() {
        return context;
    }

    public void setContext(Object context) {
        this.context = context;
    }

    public String getEntryEntity() {
        return entryEntity;
    }

    public void setEntryEntity(String entryEntity) {
        this.entryEntity = entryEntity;
    }
}
