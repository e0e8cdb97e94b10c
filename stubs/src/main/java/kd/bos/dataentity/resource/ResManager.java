// Stand-in for the host platform: localized texts; gives back the default text it is given.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        try {
            if (text.contains("{0")) {
                return MessageFormat.format(text, args);
            }
            return String.format(text, args);
        } catch (RuntimeException e) {
            return text;
        }
    }
}
