/** Stand-in for the platform API (kd.bos): saves records into the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;

public class SaveServiceHelper {
    /**
     * Stores copies of the records; new records and entry rows get ids (rows a seq), on the passed
     * objects too. Returns the passed records.
     */
    public static void save(DynamicObject[] records) {
        DataStore.save(records);
    }
}
