/** Stand-in for the platform API (kd.bos): deletes records from the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    /** Deletes the matching records; returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject record : DataStore.find(entity, filters)) {
            if (DataStore.delete(entity, record.getPkValue())) {
                count++;
            }
        }
        return count;
    }
}
