/*
 * Stand-in of the host platform's form data model (kd.bos API) over one data object. setValue tells the form
 * (propertyChanged) unless the value is unchanged or the model is in init mode; an empty decimal field reads as 0.
 */
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import standin.Field;
import standin.Query;

public abstract class AbstractFormDataModel implements IDataModel {
    private final DynamicObject dataEntity;
    private final Consumer<PropertyChangedArgs> listener;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean init;

    protected AbstractFormDataModel(DynamicObject dataEntity, Consumer<PropertyChangedArgs> listener) {
        this.dataEntity = dataEntity;
        this.listener = listener;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, getEntryCurrentRowIndex(entryOf(key)));
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        DynamicObject owner = owner(key, rowIndex);
        if (owner == null) {
            return null;
        }
        Object value = owner.get(key);
        Field field = owner.getDynamicObjectType().field(key);
        return value == null && field != null && "decimal".equals(field.kind()) ? BigDecimal.ZERO : value;
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, getEntryCurrentRowIndex(entryOf(key)));
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        DynamicObject owner = owner(key, rowIndex);
        if (owner == null) {
            throw new IllegalArgumentException("no row " + rowIndex + " of " + entryOf(key));
        }
        Object old = getValue(key, rowIndex);
        owner.set(key, value);
        Object now = getValue(key, rowIndex);
        Integer c = Query.compare(old, now);
        if (init || (c == null ? old == null && now == null : c == 0)) {
            return;
        }
        IDataEntityProperty property = owner.getDynamicObjectType().field(key);
        int row = entryOf(key) == null ? -1 : rowIndex;
        listener.accept(new PropertyChangedArgs(property, new ChangeData[] {new ChangeData(row, old, now)}));
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    /** Adds a row to an entry and makes it the current row. */
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        setEntryCurrentRowIndex(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    /** Adds the setter's rows to an entry, without telling the form. */
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (Map<String, Object> values : setter.rows()) {
            DynamicObject row = rows.addNew();
            values.forEach(row::set);
        }
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        setEntryCurrentRowIndex(entryKey, 0);
    }

    public void beginInit() {
        init = true;
    }

    public void endInit() {
        init = false;
    }

    /** The entry whose rows hold a field, or null for a head field. */
    private String entryOf(String key) {
        if (dataEntity.getDynamicObjectType().field(key) != null) {
            return null;
        }
        for (IDataEntityProperty property : dataEntity.getDynamicObjectType().getProperties()) {
            Field entry = (Field) property;
            if (entry.entryType() != null && entry.entryType().field(key) != null) {
                return entry.getName();
            }
        }
        return null;
    }

    private DynamicObject owner(String key, int rowIndex) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }
}
