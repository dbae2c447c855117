package kd.occ.ococic.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * @description 通用工具
 */
public class CommonUtils {

    /**
     * True for null, an empty map, an empty collection or an empty array.
     */
    public static boolean isNull(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        return false;
    }
}
