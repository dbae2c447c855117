/** Stand-in for the platform API (kd.bos): resource texts; there is one language, so the text itself. */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
