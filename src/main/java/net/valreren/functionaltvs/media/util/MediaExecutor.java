/*
 * Supplies the media threads: one shared cached pool created on demand, plus factories for
 * single-thread executors and standalone decode threads. Every thread is a daemon at one step
 * below normal priority, so none keeps the JVM alive. After shutdown, the next get call builds a
 * fresh pool.
 */
package net.valreren.functionaltvs.media.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Shared executor and thread factories for media threads. */
public final class MediaExecutor {

    /**
     * The pool factory and every single-thread executor share this counter, so their thread names
     * get distinct numbers.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();
    private static final ThreadFactory FACTORY = r -> {
        Thread t = new Thread(r, "FunctionalTVs-media-" + COUNTER.incrementAndGet());
        t.setDaemon(true);
        // Slightly below normal priority.
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    };

    private static volatile ExecutorService executor;

    private MediaExecutor() {}

    public static ExecutorService get() {
        ExecutorService e = executor;
        // Double-checked creation: the volatile read skips the lock once a live pool exists, and
        // the second check under the lock stops two threads from each creating a pool.
        if (e == null || e.isShutdown()) {
            synchronized (MediaExecutor.class) {
                e = executor;
                if (e == null || e.isShutdown()) {
                    e = Executors.newCachedThreadPool(FACTORY);
                    executor = e;
                }
            }
        }
        return e;
    }

    /** Single-threaded executor with a named daemon thread. */
    public static ExecutorService newSingleThreadExecutor(String name) {
        return Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "FunctionalTVs-" + name + "-" + COUNTER.incrementAndGet());
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY - 1);
            return t;
        });
    }

    /** A named daemon decode thread (not started). */
    public static Thread newDecodeThread(Runnable task, String name) {
        // This name carries no counter, so threads given the same name end up with identical
        // names.
        Thread t = new Thread(task, "FunctionalTVs-decode-" + name);
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    }

    public static void shutdown() {
        ExecutorService e = executor;
        if (e != null) {
            // shutdownNow interrupts running tasks and drops queued ones. The field keeps the
            // stopped pool, which get replaces on its next call.
            e.shutdownNow();
        }
    }
}
