// Stand-in for the host platform: named locks, in memory (one holder per name).
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class DLock {

    /**
     * Each name's lock lives only in this process's map, unlike the platform's DLock, which is
     * shared across cluster nodes.
     */
    private static final Map<String, Semaphore> LOCKS = new ConcurrentHashMap<>();

    private final Semaphore semaphore;
    private boolean held;

    private DLock(String key) {
        this.semaphore = LOCKS.computeIfAbsent(key, k -> new Semaphore(1));
    }

    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    // Nothing to switch in memory.
    public void fastMode() {
    }

    public synchronized boolean tryLock(long waitMillis) {
        if (held) {
            return true;
        }
        try {
            held = semaphore.tryAcquire(waitMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            held = false;
        }
        return held;
    }

    public synchronized void unlock() {
        if (held) {
            held = false;
            semaphore.release();
        }
    }
}
