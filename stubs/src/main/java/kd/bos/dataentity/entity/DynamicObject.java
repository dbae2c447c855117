/** Stand-in for the platform API (kd.bos): a schemaless record of an entity, or a row of an entry. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DataStore;

/**
 * Properties by name. A property holding a {@link Ref} is a reference, one holding a
 * DynamicObjectCollection is an entry; anything else is a plain value.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> props = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.type = new DynamicObjectType(entityName);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The stored values themselves (references as Ref, entries as collections); used by the store. */
    public Map<String, Object> getProperties() {
        return props;
    }

    /** The value of a property or path; a reference gives the referenced record as stored now. */
    public Object get(String name) {
        Object value = raw(name);
        return value instanceof Ref ? ((Ref) value).resolve() : value;
    }

    /**
     * The value as stored: a Ref for a reference. "x_id" and "x.id" give the referenced id
     * ("x_id" gives 0L when there is none); "a.b" walks through references.
     */
    public Object raw(String name) {
        if (props.containsKey(name)) {
            return props.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String first = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            Object head = raw(first);
            if (head instanceof Ref && "id".equals(rest)) {
                return ((Ref) head).getId();
            }
            DynamicObject next = getDynamicObject(first);
            return next == null ? null : next.raw(rest);
        }
        if (name.endsWith("_id") && name.length() > 3) {
            Object value = props.get(name.substring(0, name.length() - 3));
            Object id = value instanceof Ref ? ((Ref) value).getId() : value;
            return id == null ? Long.valueOf(0L) : id;
        }
        return null;
    }

    /**
     * Sets a property. A DynamicObject value makes a reference to it; "x_id" makes x reference that
     * id; a plain id set on a property that holds a reference keeps the referenced entity.
     */
    public void set(String name, Object value) {
        if (value instanceof DynamicObject) {
            value = new Ref(null, null, (DynamicObject) value);
        } else if (name.endsWith("_id") && name.length() > 3) {
            String refName = name.substring(0, name.length() - 3);
            Object old = props.get(refName);
            String entity = old instanceof Ref ? ((Ref) old).getEntity() : null;
            props.put(refName, value == null ? null : new Ref(entity, value, null));
            return;
        } else if ((value instanceof Number || value instanceof String) && props.get(name) instanceof Ref) {
            value = new Ref(((Ref) props.get(name)).getEntity(), value, null);
        }
        props.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        return number(raw(name)).longValue();
    }

    public int getInt(String name) {
        return number(raw(name)).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        return number(raw(name));
    }

    /** true for Boolean true and "1". */
    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && "1".equals(value.toString());
    }

    /** A Date, or a string "yyyy-MM-dd" / "yyyy-MM-dd HH:mm:ss" parsed. */
    public Date getDate(String name) {
        Object value = get(name);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date in " + name + ": " + text, e);
        }
    }

    /** The referenced record as stored now; null when empty or when nothing is stored with that id. */
    public DynamicObject getDynamicObject(String name) {
        Object value = raw(name);
        if (value instanceof Ref) {
            return ((Ref) value).resolve();
        }
        if (value instanceof Number || value instanceof String) {
            return new Ref(null, value, null).resolve();
        }
        return null;
    }

    /** The rows of an entry, created empty and kept on first use. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = props.get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(name);
        props.put(name, rows);
        return rows;
    }

    public Object getPkValue() {
        return get("id");
    }

    /** A deep copy: entries and their rows are copied, references stay references. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type.getName());
        for (Map.Entry<String, Object> entry : props.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(entry.getKey());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(row.copy());
                }
                value = rows;
            }
            copy.props.put(entry.getKey(), value);
        }
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + props;
    }

    /** A number from a stored value: a reference gives its id, null and "" give zero. */
    private static BigDecimal number(Object value) {
        if (value instanceof Ref) {
            value = ((Ref) value).getId();
        }
        if (value == null || "".equals(value.toString().trim())) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString().trim());
    }

    /**
     * A reference: the referenced entity (null when unknown) and id, or the record it was set from.
     * It resolves against the store as stored now; an unknown entity is searched for by id.
     */
    public static final class Ref {
        private final String entity;
        private final Object id;
        private final DynamicObject record;

        public Ref(String entity, Object id, DynamicObject record) {
            this.entity = entity;
            this.id = id;
            this.record = record;
        }

        public String getEntity() {
            return entity != null || record == null ? entity : record.getDataEntityType().getName();
        }

        /** The id; for a reference set from a record, that record's id as it is now. */
        public Object getId() {
            return record != null ? record.getPkValue() : id;
        }

        /** The stored record (a copy), else the record it was set from (or null). */
        public DynamicObject resolve() {
            Object pk = getId();
            DynamicObject stored = DataStore.get(getEntity(), pk);
            return stored != null ? stored : record;
        }
    }
}
