/* Stand-in machinery (no host API): evaluates QFilters on stored records and builds flat query rows. */
package standin;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** The stored objects of an entity that every filter lets through, sorted by orderBy ("a desc, b") if given. */
    public static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
        List<Object[]> matches = new ArrayList<>();
        for (DynamicObject obj : Store.loadAll(entity)) {
            if (test(filters, obj, Collections.emptyMap())) {
                matches.add(new Object[] {obj, Collections.emptyMap()});
            }
        }
        sort(matches, orderBy);
        List<DynamicObject> found = new ArrayList<>();
        matches.forEach(match -> found.add((DynamicObject) match[0]));
        return found;
    }

    /**
     * Flat rows: each selected path ("a.b", optionally followed by an alias) is a column; a reference
     * gives its id; selecting fields of an entry gives one row per entry row.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectType type = Meta.type(entity);
        List<String[]> columns = new ArrayList<>();
        String entry = null;
        for (String select : selectFields.split(",")) {
            String[] parts = select.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            columns.add(new String[] {parts[0], parts.length > 1 ? parts[parts.length - 1] : parts[0]});
            if (entry == null) {
                entry = entryOf(type, parts[0]);
            }
        }
        List<Object[]> matches = new ArrayList<>();
        for (DynamicObject obj : Store.loadAll(entity)) {
            List<DynamicObject> rows = entry == null ? Collections.singletonList(null) : obj.getDynamicObjectCollection(entry);
            for (DynamicObject row : rows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : rows) {
                Map<String, DynamicObject> context = new HashMap<>();
                if (row != null) {
                    context.put(entry, row);
                }
                if (test(filters, obj, context)) {
                    matches.add(new Object[] {obj, context});
                }
            }
        }
        sort(matches, orderBy);
        DynamicObjectType rowType = new DynamicObjectType(entity, null);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (Object[] match : matches) {
            DynamicObject row = new DynamicObject(rowType);
            for (String[] column : columns) {
                List<Object> values = values((DynamicObject) match[0], column[0], context(match));
                rowType.addField(column[1], false);
                row.set(column[1], values.isEmpty() ? null : values.get(0));
            }
            result.add(row);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, DynamicObject> context(Object[] match) {
        return (Map<String, DynamicObject>) match[1];
    }

    private static void sort(List<Object[]> matches, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Object[]> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<Object[]> next = (a, b) -> {
                List<Object> x = values((DynamicObject) a[0], words[0], context(a));
                List<Object> y = values((DynamicObject) b[0], words[0], context(b));
                Integer c = compare(x.isEmpty() ? null : x.get(0), y.isEmpty() ? null : y.get(0));
                return c == null ? 0 : desc ? -c : c;
            };
            order = order == null ? next : order.thenComparing(next);
        }
        matches.sort(order);
    }

    /** The entry a path goes through (prefixed "entry.field", or a field only an entry holds), or null. */
    private static String entryOf(DynamicObjectType type, String path) {
        String head = path.split("\\.")[0];
        Field field = type.field(head);
        if (field != null) {
            return field.entryType() != null ? head : null;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            Field entry = (Field) property;
            if (entry.entryType() != null && entry.entryType().field(head) != null) {
                return entry.getName();
            }
        }
        return null;
    }

    public static boolean test(QFilter[] filters, DynamicObject obj, Map<String, DynamicObject> rows) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !test(filter, obj, rows)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean test(QFilter filter, DynamicObject obj, Map<String, DynamicObject> rows) {
        boolean result = matches(filter, obj, rows);
        for (Object[] nest : filter.getNests()) {
            boolean next = test((QFilter) nest[1], obj, rows);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private static boolean matches(QFilter filter, DynamicObject obj, Map<String, DynamicObject> rows) {
        String cp = filter.getCP().trim().toLowerCase();
        List<Object> values = values(obj, filter.getProperty(), rows);
        if (values.isEmpty()) {
            values = Collections.singletonList(null);
        }
        for (Object value : values) {
            if (holds(cp, value, filter.getValue())) {
                return true;
            }
        }
        return false;
    }

    private static boolean holds(String cp, Object value, Object expected) {
        switch (cp) {
            case "=":
                return equal(value, expected);
            case "!=":
                return !equal(value, expected);
            case "in":
                return contains(expected, value);
            case "not in":
                return !contains(expected, value);
            case "is null":
                return value == null || "".equals(value);
            case "is not null":
                return value != null && !"".equals(value);
            default:
                Integer c = compare(value, expected);
                if (c == null) {
                    return false;
                }
                switch (cp) {
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    default:
                        // Compare types other than the ones listed above, such as like, end here
                        // with an exception in this stub, whereas the platform's QFilter and query
                        // services accept like.
                        throw new IllegalArgumentException("unknown compare type: " + cp);
                }
        }
    }

    private static boolean contains(Object collection, Object value) {
        if (collection instanceof Collection) {
            collection = ((Collection<?>) collection).toArray();
        }
        if (collection != null && collection.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(collection); i++) {
                if (equal(value, Array.get(collection, i))) {
                    return true;
                }
            }
            return false;
        }
        return equal(value, collection);
    }

    private static boolean equal(Object a, Object b) {
        Integer c = compare(a, b);
        return c == null ? a == null && b == null : c == 0;
    }

    /** Compares numbers by value, ids as ids, dates as dates, booleans with "1"/"0"; null when not comparable. */
    public static Integer compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return new BigDecimal(String.valueOf(value));
        }
        return value;
    }

    private static boolean truth(Object value) {
        String text = String.valueOf(value);
        return "true".equals(text) || "1".equals(text);
    }

    private static BigDecimal number(Object value) {
        try {
            return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The values a path takes on an object; several when it goes through an entry without a fixed row. */
    public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> rows) {
        List<Object> result = new ArrayList<>();
        if (obj == null) {
            result.add(null);
            return result;
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        DynamicObjectType type = obj.getDynamicObjectType();
        Field field = type.field(head);
        String entry = field == null ? entryOf(type, head) : field.entryType() != null ? head : null;
        if (entry != null) {
            String inner = field == null ? path : rest;
            List<DynamicObject> entryRows = rows.containsKey(entry) ? Collections.singletonList(rows.get(entry))
                    : obj.getDynamicObjectCollection(entry);
            for (DynamicObject row : entryRows) {
                result.addAll(inner == null ? Collections.singletonList(row.getPkValue()) : values(row, inner, rows));
            }
            return result;
        }
        if (field != null && field.ref() != null && (rest == null || "id".equals(rest))) {
            result.add(obj.get(head + "_id"));
        } else if (rest == null) {
            Object value = obj.get(head);
            result.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        } else {
            Object value = obj.get(head);
            if (value instanceof DynamicObject) {
                return values((DynamicObject) value, rest, Collections.emptyMap());
            }
            result.add(null);
        }
        return result;
    }
}
