/** Stand-in for the base module (kd.occ.ocbase): null-safe reads of records and references. */
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

/**
 * An empty reference gives 0 (ids) or null (records); a null record gives 0 for its own id and null for a text.
 */
public class DynamicObjectUtils {

    /**
     * The record's own id, 0 when the record or its id is null.
     */
    public static long getPkValue(DynamicObject obj) {
        return obj == null ? 0L : obj.getLong("id");
    }

    /**
     * The id of the record that property prop references, 0 when none.
     */
    public static long getPkValue(DynamicObject obj, String prop) {
        return obj.getLong(prop + "_id");
    }

    /**
     * Same as getPkValue(obj, prop).
     */
    public static long getDynamicObjectLPkValue(DynamicObject obj, String prop) {
        return getPkValue(obj, prop);
    }

    /**
     * The referenced id as text, "0" when none.
     */
    public static String getDynamicObjectSPkValue(DynamicObject obj, String prop) {
        return String.valueOf(getPkValue(obj, prop));
    }

    /**
     * Makes prop reference the record with that id; an id of 0 clears the reference.
     */
    public static void setDynamicObjectLPkValue(DynamicObject obj, String prop, long id) {
        obj.set(prop + "_id", id == 0L ? null : Long.valueOf(id));
    }

    /**
     * The record that prop references, null when the reference is empty.
     */
    public static DynamicObject getDynamicObject(DynamicObject obj, String prop) {
        return obj.getDynamicObject(prop);
    }

    /**
     * The property as text, null when the record is null.
     */
    public static String getString(DynamicObject obj, String prop) {
        if (obj == null) {
            return null;
        }
        return obj.getString(prop);
    }

    /**
     * The records of the validator's data entities, in order.
     */
    public static List<DynamicObject> convertDynamicObjList(ExtendedDataEntity[] dataEntities) {
        List<DynamicObject> list = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            list.add(dataEntity.getDataEntity());
        }
        return list;
    }
}
