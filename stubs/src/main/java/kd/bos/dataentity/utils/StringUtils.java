/** Stand-in for the platform API (kd.bos): string helpers. */
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /** The parts joined with the separator; a null part gives an empty text. */
    public static String join(Object[] parts, char separator) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                text.append(separator);
            }
            text.append(parts[i] == null ? "" : parts[i]);
        }
        return text.toString();
    }
}
