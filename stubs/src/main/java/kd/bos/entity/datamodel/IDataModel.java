// Stand-in for the form platform's data model of a form: header values and entry rows over a DynamicObject.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    int createNewEntryRow(String entry);

    void deleteEntryData(String entry);

    void deleteEntryRow(String entry, int row);

    void deleteEntryRows(String entry, int[] rows);

    DynamicObjectCollection getEntryEntity(String entry);

    DynamicObject getEntryRowEntity(String entry, int row);

    int getEntryRowCount(String entry);

    int getEntryCurrentRowIndex(String entry);

    void setEntryCurrentRowIndex(String entry, int row);

    void beginInit();

    void endInit();

    void putContextVariable(String key, Object value);
}
