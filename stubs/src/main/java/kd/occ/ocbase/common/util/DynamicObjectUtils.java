/** Stand-in for the base module (kd.occ.ocbase): null-safe reads of records and references. */
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

/**
 * A null record or an empty reference gives 0 (ids) or null (records, texts).
 */
public class DynamicObjectUtils {

    /**
     * The record's own id, 0 when the record or its id is null.
     */
    public static long getPkValue(DynamicObject obj) {
        if (obj == null) {
            return 0L;
        }
        return toLong(obj.getPkValue());
    }

    /**
     * The id of the record that property prop references, 0 when none.
     */
    public static long getPkValue(DynamicObject obj, String prop) {
        if (obj == null) {
            return 0L;
        }
        return toLong(obj.get(prop + "_id"));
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
        if (obj == null) {
            return;
        }
        obj.set(prop + "_id", id == 0L ? null : Long.valueOf(id));
    }

    /**
     * The record that prop references, null when the record is null or the reference empty.
     */
    public static DynamicObject getDynamicObject(DynamicObject obj, String prop) {
        if (obj == null) {
            return null;
        }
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
        if (dataEntities == null) {
            return list;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            list.add(dataEntity.getDataEntity());
        }
        return list;
    }

    private static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }
}
