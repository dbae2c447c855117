/** Stand-in for the platform API (kd.bos): string helpers of the ORM. */
package kd.bos.orm.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
