/* Stand-in machinery (no host API): one property of an entity type, as the metadata declares it. */
package standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class Field implements IDataEntityProperty {
    private final String name;
    /** decimal, integer, long, boolean, date, text, ref:ENTITY, or null for a value kept as given. */
    private final String kind;
    private final DynamicObjectType entryType;

    public Field(String name, String kind, DynamicObjectType entryType) {
        this.name = name;
        this.kind = kind;
        this.entryType = entryType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setValue(Object obj, Object value) {
        ((DynamicObject) obj).set(name, value);
    }

    /** decimal, integer, long, boolean, date, text, ref:ENTITY, or null. */
    public String kind() {
        return kind;
    }

    public DynamicObjectType entryType() {
        return entryType;
    }

    /** The entity a reference field points at, or null. */
    public String ref() {
        return kind != null && kind.startsWith("ref:") ? kind.substring(4) : null;
    }

    /** Turns a given value into the field's type (references: a DynamicObject or a Long id). */
    @SuppressWarnings("unchecked")
    public Object convert(Object value) {
        if (entryType != null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(entryType);
            if (value instanceof List) {
                for (Object item : (List<Object>) value) {
                    if (item instanceof DynamicObject) {
                        rows.add((DynamicObject) item);
                    } else {
                        DynamicObject row = rows.addNew();
                        ((Map<String, Object>) item).forEach(row::set);
                    }
                }
            }
            return rows;
        }
        if (value == null || kind == null || value instanceof DynamicObject) {
            return value;
        }
        if (value instanceof String && ((String) value).isEmpty() && !"text".equals(kind)) {
            return null;
        }
        if (ref() != null) {
            if (value instanceof Map) {
                value = ((Map<String, Object>) value).get("id");
            }
            long id = value == null ? 0L : Long.parseLong(String.valueOf(value));
            return id == 0L ? null : id;
        }
        switch (kind) {
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(String.valueOf(value));
            case "integer":
                return value instanceof Integer ? value : new BigDecimal(String.valueOf(value)).intValue();
            case "long":
                return value instanceof Long ? value : new BigDecimal(String.valueOf(value)).longValue();
            case "boolean":
                return value instanceof Boolean ? value : "true".equals(String.valueOf(value)) || "1".equals(String.valueOf(value));
            case "date":
                return toDate(value);
            case "text":
                return String.valueOf(value);
            default:
                return value;
        }
    }

    private static Object toDate(Object value) {
        if (value instanceof Date) {
            return value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = String.valueOf(value);
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text);
        }
    }
}
