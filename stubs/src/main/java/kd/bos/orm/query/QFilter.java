/** Stand-in for the platform API (kd.bos): a query condition, evaluated against in-memory records. */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * field op value, with ops "=" and "in" (array or collection). The field may walk references
 * ("material.id", "itemid" compares the referenced id) or go into an entry ("billentry.srcbillid":
 * any row matching). and/or change this filter and combine left to right as written.
 */
public class QFilter {
    private final String field;
    private final Object value;
    private final List<QFilter> nested = new ArrayList<>();
    private final List<Boolean> nestedIsAnd = new ArrayList<>();

    public QFilter(String field, String op, Object value) {
        this.field = field;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nested.add(filter);
        nestedIsAnd.add(Boolean.TRUE);
        return this;
    }

    public QFilter and(String field, String op, Object value) {
        return and(new QFilter(field, op, value));
    }

    public QFilter or(QFilter filter) {
        nested.add(filter);
        nestedIsAnd.add(Boolean.FALSE);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether every non-null filter matches (see {@link #matches}). */
    public static boolean matchesAll(QFilter[] filters, DynamicObject record, String entry, DynamicObject row) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.matches(record, entry, row)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Whether the record matches; fields of the given entry are tested on that row only. */
    public boolean matches(DynamicObject record, String entry, DynamicObject row) {
        boolean result = test(record, entry, row);
        for (int i = 0; i < nested.size(); i++) {
            boolean next = nested.get(i).matches(record, entry, row);
            result = nestedIsAnd.get(i) ? result && next : result || next;
        }
        return result;
    }

    private boolean test(DynamicObject record, String entry, DynamicObject row) {
        List<Object> actual = new ArrayList<>();
        if (entry != null && field.startsWith(entry + ".")) {
            collect(row, field.substring(entry.length() + 1), actual);
        } else {
            collect(record, field, actual);
        }
        Collection<?> wanted = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
        for (Object a : actual) {
            for (Object w : wanted) {
                if (same(a, w)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The values at a path: one per entry row when the path goes into an entry. */
    private static void collect(DynamicObject obj, String path, List<Object> out) {
        int dot = path.indexOf('.');
        Object head = dot < 0 ? null : obj.raw(path.substring(0, dot));
        if (head instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) head) {
                collect(row, path.substring(dot + 1), out);
            }
        } else {
            Object value = obj.raw(path);
            out.add(value instanceof DynamicObject.Ref ? ((DynamicObject.Ref) value).getId() : value);
        }
    }

    /** Loose equality: numbers by value (5L, 5 and "5"), booleans as 1/0, null as 0. */
    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            return other == null || (other instanceof Number && new BigDecimal(other.toString()).signum() == 0);
        }
        if (a instanceof String && b instanceof String) {
            return a.equals(b);
        }
        BigDecimal x = decimal(a);
        BigDecimal y = decimal(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        return a.equals(b);
    }

    private static BigDecimal decimal(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Number || value instanceof String) {
            try {
                return new BigDecimal(value.toString());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
