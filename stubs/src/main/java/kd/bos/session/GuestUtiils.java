// Stand-in for the host platform: the guest user's session.
package kd.bos.session;

import java.util.UUID;

public class GuestUtiils {

    private static final String GUEST_SESSION_ID = "guest-" + UUID.randomUUID();

    public static String getGuestUserSessionId() {
        return GUEST_SESSION_ID;
    }
}
