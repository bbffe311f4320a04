package com.cydavio.twelfy.app;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs posted work in order on its own background thread, named after the queue.
 */
public class DispatchQueue {
    private final ExecutorService executor;

    public DispatchQueue(String name) {
        executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    public void postRunnable(Runnable runnable) {
        executor.execute(runnable);
    }
}
