// Stand-in for the platform's resource manager: no translations here, the text with its args filled in.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String id, String project, Object... args) {
        return String.format(text, args);
    }
}
