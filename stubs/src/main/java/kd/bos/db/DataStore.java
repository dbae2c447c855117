/** Stand-in for the platform API (kd.bos): the database, an in-memory store of records by entity and id. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Records are kept as copies: saving stores copies, reading gives copies. One id counter serves
 * the whole store and stays above every id present, so generated ids are unique across entities.
 */
public final class DataStore {
    private static Map<String, Map<Object, DynamicObject>> tables = new LinkedHashMap<>();
    private static long lastId;

    private DataStore() {
    }

    /** Empties the store and restarts the id counter (e.g. between tests). */
    public static void clear() {
        tables = new LinkedHashMap<>();
        lastId = 0L;
    }

    /** A copy of the record with that id, or null; a null entity searches every entity. */
    public static DynamicObject get(String entity, Object id) {
        Object key = key(id);
        for (Map.Entry<String, Map<Object, DynamicObject>> table : tables.entrySet()) {
            if (entity == null || entity.equals(table.getKey())) {
                DynamicObject record = table.getValue().get(key);
                if (record != null) {
                    return record.copy();
                }
            }
        }
        return null;
    }

    /** Copies of the records of an entity that match every filter (null filters are skipped). */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : tables.getOrDefault(entity, new LinkedHashMap<>()).values()) {
            if (QFilter.matchesAll(filters, record, null, null)) {
                found.add(record.copy());
            }
        }
        return found;
    }

    public static List<String> entityNames() {
        return new ArrayList<>(tables.keySet());
    }

    /** Stores copies of the records under their entity names, giving ids (and row seq) first. */
    public static void save(DynamicObject... records) {
        for (DynamicObject record : records) {
            noteIds(record);
        }
        for (DynamicObject record : records) {
            giveIds(record);
            tables.computeIfAbsent(record.getDataEntityType().getName(), k -> new LinkedHashMap<>()).put(key(record.getPkValue()), record.copy());
        }
    }

    /** Gives the record, and its entry rows at any depth, an id when they have none; rows a 1-based seq. */
    public static void assignIds(DynamicObject record) {
        noteIds(record);
        giveIds(record);
    }

    private static void giveIds(DynamicObject record) {
        if (isEmptyId(record.getProperties().get("id"))) {
            record.getProperties().put("id", ++lastId);
        }
        for (Object value : record.getProperties().values()) {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    if (isEmptyId(row.getProperties().get("seq"))) {
                        row.getProperties().put("seq", i + 1);
                    }
                    giveIds(row);
                }
            }
        }
    }

    /** Removes the record. */
    public static void delete(String entity, Object id) {
        tables.getOrDefault(entity, new LinkedHashMap<>()).remove(key(id));
    }

    /** A copy of the whole store, for {@link #restore}. */
    public static Object snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Object, DynamicObject>> table : tables.entrySet()) {
            Map<Object, DynamicObject> records = new LinkedHashMap<>();
            for (Map.Entry<Object, DynamicObject> record : table.getValue().entrySet()) {
                records.put(record.getKey(), record.getValue().copy());
            }
            copy.put(table.getKey(), records);
        }
        return copy;
    }

    /** Puts the store back as the snapshot was; the id counter keeps going. */
    @SuppressWarnings("unchecked")
    public static void restore(Object snapshot) {
        tables = (Map<String, Map<Object, DynamicObject>>) snapshot;
    }

    /** Keeps the counter above the ids of the record and its rows. */
    private static void noteIds(DynamicObject record) {
        Object id = record.getProperties().get("id");
        if (id instanceof Number) {
            lastId = Math.max(lastId, ((Number) id).longValue());
        }
        for (Object value : record.getProperties().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    noteIds(row);
                }
            }
        }
    }

    private static boolean isEmptyId(Object id) {
        return id == null || "".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0L);
    }

    /** Ids are keyed as Long when numeric ("5", 5, 5L are the same), else as given. */
    private static Object key(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String) {
            try {
                return Long.parseLong(((String) id).trim());
            } catch (NumberFormatException e) {
                return id;
            }
        }
        return id;
    }
}
