/*
 * Runs submitted tasks one at a time on a single worker, in the order they enter an unbounded
 * queue. Each constructor installs a thread factory that creates the worker, stores it in the
 * public thread field and applies the priority field before returning it.
 */
package kr.co.sysavan.sspatcher;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SSOneThreadExecutor extends ThreadPoolExecutor {
    private int priority = Thread.NORM_PRIORITY;
    /**
     * Null until the first task makes the pool start a worker; after a worker dies and is
     * replaced, it points at the replacement.
     */
    public Thread thread;

    public SSOneThreadExecutor() {
        super(1, 1, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        this.setThreadFactory(new ThreadFactory() {
            private final AtomicInteger counter = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable runnable) {
                // The counter numbers workers from 1, so replacement workers get #2, #3 and so on.
                SSOneThreadExecutor.this.setThread(new Thread(runnable, "SSOneThreadExecutor #" + this.counter.getAndIncrement()));
                SSOneThreadExecutor.this.getThread().setPriority(SSOneThreadExecutor.this.priority);
                return SSOneThreadExecutor.this.getThread();
            }
        });
    }

    public SSOneThreadExecutor(String executorName) {
        super(1, 1, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        this.initThreadFactory(executorName);
    }

    private final void initThreadFactory(String name) {
        this.setThreadFactory(new ThreadFactory() {
            @Override
            public final Thread newThread(Runnable r) {
                // Every worker made by this factory, replacements included, gets the same name.
                SSOneThreadExecutor.this.setThread(new Thread(r, name));
                SSOneThreadExecutor.this.getThread().setPriority(priority);
                return SSOneThreadExecutor.this.getThread();
            }
        });
    }

    public final void setThread(Thread thread) {
        this.thread = thread;
    }

    public final Thread getThread() {
        return this.thread;
    }
}
