/*
 * Fixed-size thread pool whose workers get numbered names and priority 4, one below
 * Thread.NORM_PRIORITY.
 */
package kr.co.sysavan.sspatcher;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class SSThreadExecutor extends ThreadPoolExecutor {
    public SSThreadExecutor() {
        this(3, 3, 0L);
    }

    public SSThreadExecutor(int minWorkerThreadCount, int maxWorkerThreadCount, long workerTimeoutMills) {
        // With an unbounded queue, ThreadPoolExecutor never grows past the core size, so extra
        // tasks wait in the queue; the default constructor gives three workers.
        super(minWorkerThreadCount, maxWorkerThreadCount, workerTimeoutMills, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), new SSThreadExecutor.NamedThreadFactory());
    }

    private static final class NamedThreadFactory implements ThreadFactory {
        /**
         * Static, so numbering continues across every factory and pool rather than restarting at 1
         * for each one.
         */
        private static final AtomicInteger threadCount = new AtomicInteger(1);
        private final String name;

        public NamedThreadFactory() {
            this("SSThreadExecutor");
        }

        public NamedThreadFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, this.name + " #" + threadCount.getAndIncrement());
            thread.setPriority(4);
            return thread;
        }
    }
}
