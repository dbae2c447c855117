package kd.occ.ococic.util;

/**
 * @description 字符串工具
 */
public class StringUtils {

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * Joins the parts with the separator; a null part joins as "null", e.g. join("_", 1, null)
     * gives "1_null". Takes separate parts or one Object[].
     */
    public static String join(String separator, Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(String.valueOf(parts[i]));
        }
        return sb.toString();
    }
}
