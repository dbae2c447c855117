/** Stand-in for the platform API (kd.bos): flat queries over the in-memory store. */
package kd.bos.servicehelper;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    /**
     * Flat rows holding exactly the selected names; a reference gives its id. When a name goes into
     * an entry ("entry.field"), each record gives one row per entry row (only the rows matching the
     * filter's tests on that entry), or one row with empty entry fields when it has no rows.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        String[] names = selectFields.split(",");
        DynamicObjectCollection result = new DynamicObjectCollection(entity);
        for (DynamicObject record : DataStore.find(entity, filters)) {
            String entry = entryOf(record, names);
            List<DynamicObject> rows = entry == null ? Collections.singletonList(record) : record.getDynamicObjectCollection(entry);
            for (DynamicObject row : rows) {
                if (entry != null && !QFilter.matchesAll(filters, record, entry, row)) {
                    continue;
                }
                DynamicObject flat = result.addNew();
                for (String name : names) {
                    Object value = entry != null && name.startsWith(entry + ".")
                            ? row.raw(name.substring(entry.length() + 1))
                            : record.raw(name);
                    if (value instanceof DynamicObject.Ref) {
                        value = ((DynamicObject.Ref) value).getId();
                    }
                    flat.getProperties().put(name, value);
                }
            }
        }
        return result;
    }

    /** The first row of {@link #query}, or null. */
    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The first selected entry of the record ("entry" of a name "entry.field"), or null. */
    private static String entryOf(DynamicObject record, String[] names) {
        for (String name : names) {
            int dot = name.indexOf('.');
            if (dot > 0 && record.raw(name.substring(0, dot)) instanceof DynamicObjectCollection) {
                return name.substring(0, dot);
            }
        }
        return null;
    }
}
