// Stand-in for the host platform: pushes to the page, recorded and printed.
package kd.bos.servicehelper.pushMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.message.PushMessage;

public class PushServiceHelper {

    private static final List<PushMessage> PUSHED = Collections.synchronizedList(new ArrayList<>());

    public static void push(PushMessage message) {
        PUSHED.add(message);
        System.out.println("[push] " + message.getContent());
    }

    public static List<PushMessage> getPushed() {
        synchronized (PUSHED) {
            return new ArrayList<>(PUSHED);
        }
    }

    public static void clear() {
        PUSHED.clear();
    }
}
