/** Stand-in for the base module (kd.occ.ocbase): the customer parameters of a sale org. */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.ControlType;

/**
 * Stored as records of ocbase_customerparams (org, allotcontroltype).
 */
public class CustomerParamsUtil {

    /**
     * The org's stored allocation control type; no control when the org has none.
     */
    public static ControlType getAllotControlType(long orgId) {
        DynamicObject params = QueryServiceHelper.queryOne("ocbase_customerparams", "allotcontroltype",
                new QFilter[]{new QFilter("org", "=", orgId)});
        return ControlType.parse(params == null ? null : params.getString("allotcontroltype"));
    }
}
