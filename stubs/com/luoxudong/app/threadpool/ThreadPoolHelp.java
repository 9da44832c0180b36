// Stand-in for com.luoxudong.app.threadpool: ThreadPoolHelp.Builder.single()/cached().builder() give a
// shared ExecutorService (one worker thread in order, or a cached pool). Threads are daemons.
package com.luoxudong.app.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolHelp {

    private static final ExecutorService SINGLE = Executors.newSingleThreadExecutor(factory("single"));
    private static final ExecutorService CACHED = Executors.newCachedThreadPool(factory("cached"));

    private static ThreadFactory factory(final String name) {
        final AtomicInteger n = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "ThreadPoolHelp-" + name + "-" + n.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        };
    }

    public static class Builder {

        private final ExecutorService pool;

        private Builder(ExecutorService pool) {
            this.pool = pool;
        }

        public static Builder single() {
            return new Builder(SINGLE);
        }

        public static Builder cached() {
            return new Builder(CACHED);
        }

        public ExecutorService builder() {
            return pool;
        }
    }
}
