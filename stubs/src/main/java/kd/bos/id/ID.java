// Stand-in for the host platform: unique, increasing long ids.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final AtomicLong LAST = new AtomicLong();

    // Time based (milliseconds * 1000), so ids also grow across runs sharing one database.
    public static long genLongId() {
        return LAST.updateAndGet(prev -> Math.max(prev + 1, System.currentTimeMillis() * 1000L));
    }
}
