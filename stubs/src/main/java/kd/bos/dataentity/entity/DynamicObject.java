/* Stand-in of the host platform's data object (kd.bos API): values by property, references loaded on first use. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Field;
import standin.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        Field field = type.field(name);
        if (field == null) {
            int dot = name.indexOf('.');
            if (dot > 0) {
                Field head = type.field(name.substring(0, dot));
                String rest = name.substring(dot + 1);
                if (head != null && head.ref() != null && "id".equals(rest)) {
                    return get(head.getName() + "_id");
                }
                Object value = head == null ? null : get(head.getName());
                return value instanceof DynamicObject ? ((DynamicObject) value).get(rest) : null;
            }
            Field ref = idOf(name);
            if (ref != null) {
                Object value = values.get(ref.getName());
                return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            }
            return null;
        }
        Object value = values.get(name);
        if (field.entryType() != null && value == null) {
            value = field.convert(null);
            values.put(name, value);
        } else if (field.ref() != null && value instanceof Long) {
            DynamicObject loaded = Store.load(field.ref(), value);
            if (loaded != null) {
                values.put(name, loaded);
            }
            return loaded;
        }
        return value;
    }

    public void set(String name, Object value) {
        Field field = type.field(name);
        if (field == null) {
            field = idOf(name);
        }
        if (field == null) {
            field = type.addField(name, false);
        }
        values.put(field.getName(), field.convert(value));
    }

    /** The reference that "x_id" names the id of, or null. */
    private Field idOf(String name) {
        Field ref = name.endsWith("_id") ? type.field(name.substring(0, name.length() - 3)) : null;
        return ref != null && ref.ref() != null ? ref : null;
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
    }

    public long getLong(String name) {
        BigDecimal value = getBigDecimal(name);
        return value.longValue();
    }

    public int getInt(String name) {
        return getBigDecimal(name).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        String value = getString(name);
        if (value == null || value.trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        if ("true".equals(value) || "false".equals(value)) {
            return "true".equals(value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(value.trim());
    }

    public boolean getBoolean(String name) {
        String value = getString(name);
        return "true".equals(value) || "1".equals(value);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        if (type.field(name) == null) {
            type.addField(name, true);
        }
        return (DynamicObjectCollection) get(name);
    }
}
