/*
 * Blocks a thread on a string key until one of three things happens: another caller releases the
 * key, the session's flow cache holds a value for it, or thirty minutes pass. Waiters and
 * releasers meet only through the shared static latch map, so callers must use the same key on
 * both sides.
 */
package kd.ai.gai.core.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.ai.gai.core.engine.FlowCacheData;

public class ClusterWaiter {

    private ClusterWaiter(){}
    // 创建一个缓存来存储等待对象
    private final static Map<String, CountDownLatch> waitObjectMap = new ConcurrentHashMap<>();

    // 最大等待时间，30分钟
    private final static int MAX_WAIT_TIME = 30 * 60 * 1000;

    // 唤醒所有存在该key的等待对象
    public static void release(String key) {
        CountDownLatch latch = waitObjectMap.get(key);
        if (latch != null) {
            // 激活等待对象
            latch.countDown();
            // The two-argument remove drops the entry only if the key still maps to this latch, so
            // a latch put there by a newer waiting call is kept.
            waitObjectMap.remove(key, latch);
        }
    }

    // 移除所有存在该key的等待对象
    public static void remove(String key) {
        CountDownLatch latch = waitObjectMap.get(key);
        if (latch != null) {
            // Removes the latch without counting it down, so a thread in waiting is not woken and
            // keeps polling the cache until a value appears or time runs out.
            waitObjectMap.remove(key);
        }
    }

    // 轮询判断是否有cluster的提醒
    public static void waiting(String chatSessionId,String key) throws InterruptedException {
        // 创建一个等待对象
        CountDownLatch latch = new CountDownLatch(1);
        // 将等待对象存入缓存
        waitObjectMap.put(key, latch);
        // 记录开始等待的时间
        long startTime = System.currentTimeMillis();
        // 循环判断等待对象是否被激活或者等待时间是否超过最大等待时间
        while (System.currentTimeMillis() - startTime < MAX_WAIT_TIME) {
            // 等待10秒，或者直到等待对象被激活
            boolean activated = latch.await(10, TimeUnit.SECONDS);
            // 如果等待对象被激活，说明该key已被释放，跳出循环
            if (activated) {
                break;
            }
            // 如果没有被唤醒，查看缓存中是否有数据产生了
            String val = FlowCacheData.getCache(chatSessionId,key);
            // 如果数据已经产生，跳出循环
            if(val!=null){
                // Whether the loop ends by release, by a cached value or by timeout, the method
                // returns normally, so callers cannot tell which one ended the wait.
                break;
            }

        }
    }
}
