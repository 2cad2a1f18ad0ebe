/* Stand-in machinery (no host API): the in-memory store of records, settings, search documents and the operation log. */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public final class Store {
    /** table, then id, then the record: references as ids, entries as lists of rows. */
    private static Map<String, Map<Long, Map<String, Object>>> tables = new LinkedHashMap<>();
    private static final Map<String, Object> SETTINGS = new LinkedHashMap<>();
    private static final Map<Long, List<Map<String, Object>>> SEARCH = new LinkedHashMap<>();
    private static final List<Map<String, Object>> OPERATIONS = new ArrayList<>();
    private static long nextId = 100001L;

    private Store() {
    }

    public static synchronized void reset() {
        tables = new LinkedHashMap<>();
        SETTINGS.clear();
        SEARCH.clear();
        OPERATIONS.clear();
        nextId = 100001L;
    }

    public static Map<String, Object> settings() {
        return SETTINGS;
    }

    /** A setting, or the given default. */
    public static Object setting(String key, Object defaultValue) {
        Object value = SETTINGS.get(key);
        return value == null ? defaultValue : value;
    }

    public static synchronized long newId() {
        return nextId++;
    }

    /** The search documents held for a search config id (a live list). */
    public static List<Map<String, Object>> searchDocuments(Long configId) {
        return SEARCH.computeIfAbsent(configId, k -> new ArrayList<>());
    }

    public static List<Map<String, Object>> operations() {
        return OPERATIONS;
    }

    private static Map<Long, Map<String, Object>> table(String entity) {
        return tables.computeIfAbsent(Meta.table(entity), k -> new LinkedHashMap<>());
    }

    public static Long toId(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id == null || String.valueOf(id).isEmpty()) {
            return null;
        }
        long value = Long.parseLong(String.valueOf(id));
        return value == 0L ? null : value;
    }

    /** The stored record itself, or null. */
    private static Map<String, Object> find(String entity, Object id) {
        Long key = toId(id);
        return key == null ? null : table(entity).get(key);
    }

    /** A stored record as an object graph, or null. */
    public static DynamicObject load(String entity, Object id) {
        Map<String, Object> record = find(entity, id);
        return record == null ? null : create(entity, record);
    }

    /** Every stored record of an entity, in the order stored. */
    public static List<DynamicObject> loadAll(String entity) {
        List<DynamicObject> all = new ArrayList<>();
        for (Map<String, Object> record : new ArrayList<>(table(entity).values())) {
            all.add(create(entity, record));
        }
        return all;
    }

    /** Stores a copy of the object under its entity; a new object, or entry row, gets an id. */
    public static Object save(DynamicObject obj) {
        Map<String, Object> record = record(obj, true);
        table(obj.getDynamicObjectType().getName()).put((Long) record.get("id"), record);
        return obj.getPkValue();
    }

    /**
     * Stores only what an object changed against base (its record when an operation began), so that what other
     * operations stored on the same record meanwhile stays; with no base or no stored record, all of it.
     */
    public static Object save(DynamicObject obj, Map<String, Object> base) {
        Map<String, Object> stored = find(obj.getDynamicObjectType().getName(), obj.getPkValue());
        if (base == null || stored == null) {
            return save(obj);
        }
        Map<String, Object> record = record(obj, true);
        Set<String> keys = new LinkedHashSet<>(base.keySet());
        keys.addAll(record.keySet());
        for (String key : keys) {
            if (!Objects.equals(record.get(key), base.get(key))) {
                if (record.containsKey(key)) {
                    stored.put(key, record.get(key));
                } else {
                    stored.remove(key);
                }
            }
        }
        return obj.getPkValue();
    }

    /** A copy of a stored record, or null. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> stored(String entity, Object id) {
        Map<String, Object> record = find(entity, id);
        return record == null ? null : (Map<String, Object>) copy(record);
    }

    public static boolean delete(String entity, Object id) {
        Long key = toId(id);
        return key != null && table(entity).remove(key) != null;
    }

    /** Stores a record given as plain values (a scenario's or a test's data). */
    public static DynamicObject put(String entity, Map<String, Object> values) {
        DynamicObject obj = create(entity, values);
        save(obj);
        return obj;
    }

    /** Starts over with a scenario's (or a test's) settings and data. */
    @SuppressWarnings("unchecked")
    public static void loadScenario(Map<String, Object> scenario) {
        reset();
        if (scenario.get("settings") != null) {
            SETTINGS.putAll((Map<String, Object>) scenario.get("settings"));
        }
        if (scenario.get("data") != null) {
            seed((Map<String, Object>) scenario.get("data"));
        }
    }

    /** Stores a scenario's data: records per entity, and under "search" documents per search config id. */
    @SuppressWarnings("unchecked")
    public static void seed(Map<String, Object> data) {
        data.forEach((entity, records) -> {
            if ("search".equals(entity)) {
                ((Map<String, List<Map<String, Object>>>) records).forEach((configId, docs) ->
                        docs.forEach(doc -> searchDocuments(Long.valueOf(configId)).add(new LinkedHashMap<>(doc))));
            } else {
                ((List<Map<String, Object>>) records).forEach(record -> put(entity, record));
            }
        });
    }

    /** A new object of an entity holding the given values (stored or plain). */
    public static DynamicObject create(String entity, Map<String, Object> values) {
        DynamicObject obj = Meta.type(entity).createInstance();
        values.forEach(obj::set);
        return obj;
    }

    /** An object's values as stored: references as ids, entries as lists of rows; newIds gives new objects and rows ids. */
    public static Map<String, Object> record(DynamicObject obj, boolean newIds) {
        if (newIds && toId(obj.getPkValue()) == null) {
            obj.set("id", newId());
        }
        Map<String, Object> record = new LinkedHashMap<>();
        for (IDataEntityProperty property : new ArrayList<>(obj.getDynamicObjectType().getProperties())) {
            Field field = (Field) property;
            Object value;
            if (field.ref() != null) {
                value = obj.get(field.getName() + "_id");
            } else if (field.entryType() != null) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) obj.get(field.getName())) {
                    rows.add(record(row, newIds));
                }
                value = rows;
            } else {
                value = obj.get(field.getName());
            }
            if (value != null) {
                record.put(field.getName(), value);
            }
        }
        return record;
    }

    /** A deep copy of every table, to restore when a transaction fails or to compare after a step. */
    public static synchronized Map<String, Map<Long, Map<String, Object>>> snapshot() {
        @SuppressWarnings("unchecked")
        Map<String, Map<Long, Map<String, Object>>> copy = (Map<String, Map<Long, Map<String, Object>>>) copy(tables);
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Long, Map<String, Object>>> snapshot) {
        tables = snapshot;
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object value) {
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<Object, Object>) value).forEach((k, v) -> map.put(k, copy(v)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<Object>) value).forEach(v -> list.add(copy(v)));
            return list;
        }
        return value;
    }
}
