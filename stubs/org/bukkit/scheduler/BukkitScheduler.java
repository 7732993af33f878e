package org.bukkit.scheduler;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for Bukkit's scheduler: asynchronous tasks run on one thread of their own, in the order given.
 */
public class BukkitScheduler {
    private final ExecutorService async = Executors.newSingleThreadExecutor();

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        // Bukkit instead runs asynchronous tasks on a pool, unordered.
        async.execute(task);
    }

    /**
     * Waits until every task given so far has run.
     */
    public void drain() throws InterruptedException, ExecutionException {
        async.submit(() -> { }).get();
    }

    public void shutdown() {
        async.shutdown();
    }
}
