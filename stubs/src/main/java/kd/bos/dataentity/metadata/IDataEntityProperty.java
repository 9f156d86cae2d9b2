// Stand-in for the form platform's entity property.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {
    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    Class<?> getPropertyType();
}
