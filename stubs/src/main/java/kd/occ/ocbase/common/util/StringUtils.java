/** Stand-in for the base module (kd.occ.ocbase): text tests and joining. */
package kd.occ.ocbase.common.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {

    /**
     * The parts joined with sep (one character); a null part gives an empty text.
     */
    public static String join(String sep, Object... parts) {
        return join(parts, sep.charAt(0));
    }
}
