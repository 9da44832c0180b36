/*
 * Keeps session keys per certificate ID for the whole process, plus one ReentrantLock per ID that
 * getLock hands out. Both maps are static and concurrent, so every thread shares them. Loading the
 * class also starts the cleaning schedule over the key map.
 */
package privador.sdk.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import privador.sdk.api.thread.CleanKeyThread;
import privador.sdk.api.thread.Key;

/**
 * 会话密钥管理：按证书ID(CERTID_DATASIGN)缓存交换得到的密钥，每个证书ID一把锁，
 * 定时清理过期密钥
 */
public class CertManager {

    private static final Map<String, Key> rsaKeyMap = new ConcurrentHashMap<String, Key>();

    private static final ConcurrentHashMap<String, Lock> lockMap = new ConcurrentHashMap<String, Lock>();

    static {
        // 每分钟清理一次过期密钥
        ScheduledExecutorService cleaner = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // A daemon thread, so the scheduled cleaner never keeps the process from exiting.
                Thread t = new Thread(r, "CleanKeyThread");
                t.setDaemon(true);
                return t;
            }
        });
        // The first run comes one minute after class loading; each later run starts one minute
        // after the previous one ends, so runs never overlap.
        cleaner.scheduleWithFixedDelay(new CleanKeyThread(rsaKeyMap), 1, 1, TimeUnit.MINUTES);
    }

    public static Key get(String certId) {
        return rsaKeyMap.get(certId);
    }

    public static void put(String certId, Key key) {
        rsaKeyMap.put(certId, key);
    }

    public static void remove(String certId) {
        rsaKeyMap.remove(certId);
    }

    public static Lock getLock(String certId) {
        Lock lock = lockMap.get(certId);
        if (lock == null) {
            lock = new ReentrantLock();
            // When two threads miss at the same moment, putIfAbsent keeps the first lock stored
            // and the other thread adopts it. Every caller for one ID therefore gets the same lock
            // object.
            Lock old = lockMap.putIfAbsent(certId, lock);
            if (old != null) {
                lock = old;
            }
        }
        return lock;
    }

    /**
     * Returns the live map, not a copy, so changes made through it affect get and the cleaner.
     */
    public static Map<String, Key> getRsaKeyMap() {
        return rsaKeyMap;
    }
}
