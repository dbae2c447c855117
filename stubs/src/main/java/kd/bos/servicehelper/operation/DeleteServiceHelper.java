/** Stand-in for the platform API (kd.bos): deletes records from the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    /** Deletes the matching records. */
    public static void delete(String entity, QFilter[] filters) {
        for (DynamicObject record : DataStore.find(entity, filters)) {
            DataStore.delete(entity, record.getPkValue());
        }
    }
}
