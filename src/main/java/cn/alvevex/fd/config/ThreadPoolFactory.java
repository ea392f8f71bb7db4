/*
 * A single-element enum that holds one cached thread pool. The pool is created once, when the enum
 * is initialized, and every caller of getThreadPool shares it. It creates threads on demand and
 * reuses idle ones.
 */
package cn.alvevex.fd.config;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public enum ThreadPoolFactory {
    INSTANCE;

    private final ExecutorService threadPool;

    ThreadPoolFactory() {
        threadPool = Executors.newCachedThreadPool();
    }

    public ExecutorService getThreadPool() {
        return threadPool;
    }
}
