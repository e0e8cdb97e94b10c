// Stand-in for the host platform: session tokens.
package kd.bos.session;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class SessionManager {

    // The same session always gets the same token.
    public static String getCSRFTokenValue(String globalSessionId) {
        return UUID.nameUUIDFromBytes(("csrf:" + globalSessionId).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
