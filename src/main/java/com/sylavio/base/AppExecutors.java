/*
 * Lazily creates one process-wide AppExecutors that holds a cached thread pool, which reuses idle
 * threads and starts new ones when work arrives.
 */
package com.sylavio.base;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's shared pool for background work.
 */
public class AppExecutors {
    private static AppExecutors instance;

    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Synchronized so that concurrent first calls still build only one instance.
     */
    public static synchronized AppExecutors getInstance() {
        if (instance == null) {
            instance = new AppExecutors();
        }
        return instance;
    }

    public static void init(Context context) {
        getInstance();
    }

    public ExecutorService getExecutor() {
        return executor;
    }
}
