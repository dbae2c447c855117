/** Stand-in for the base module (kd.occ.ocbase): emptiness test, the default operate option and the error text of an operation result. */
package kd.occ.ocbase.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

public class CommonUtils {

    /**
     * True for null and for an empty collection, map or array.
     */
    public static boolean isNull(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        return false;
    }

    /**
     * A new operate option for nested operations.
     */
    public static OperateOption getOperateOption() {
        return OperateOption.create();
    }

    /**
     * The result's messages joined (see OperationResultUtil.getErrorInfoMsg).
     */
    public static String getErrDetail(OperationResult result) {
        return OperationResultUtil.getErrorInfoMsg(result);
    }
}
