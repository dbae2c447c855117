/** Stand-in for the base module (kd.occ.ocbase): the parameters of a bill type. */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stored as records of bos_billtypeparameter (formid, billtypeid, and the parameters such as intype / outtype).
 */
public class BillTypeParameterHelper {

    /**
     * The stored parameter record of that entity's bill type, null when none.
     */
    public static DynamicObject getBillTypeParameter(String entity, long billTypeId) {
        return BusinessDataServiceHelper.loadSingle("bos_billtypeparameter", "id",
                new QFilter[]{new QFilter("formid", "=", entity), new QFilter("billtypeid", "=", billTypeId)});
    }
}
