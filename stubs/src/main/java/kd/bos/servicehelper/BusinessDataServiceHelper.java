/** Stand-in for the platform API (kd.bos): loads whole records from the in-memory store. */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /** Copies of the matching records, all fields (the select fields are not needed here). */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> records = DataStore.find(entity, filters);
        return records.toArray(new DynamicObject[0]);
    }

    /** The first matching record, or null. */
    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> records = DataStore.find(entity, filters);
        return records.isEmpty() ? null : records.get(0);
    }

    /** A new, empty, unsaved record. */
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }
}
