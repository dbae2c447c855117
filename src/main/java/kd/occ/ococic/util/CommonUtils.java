package kd.occ.ococic.util;

import java.util.Map;

/**
 * @description 通用工具
 */
public class CommonUtils {

    /**
     * True for null or an empty map.
     */
    public static boolean isNull(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        return false;
    }
}
