package com.veldevel.ocp.core.task.engine.util;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Runs a named batch of work only when no run of the same name is going on. This server is the
 * only node, so the exclusion is held in memory.
 */
@Slf4j
@Component
public class DistributedExclusiveExecutor {

    /**
     * Names of the runs going on. This is a concurrent set, so add works as an atomic
     * check-and-claim across threads.
     */
    private final Set<String> running = ConcurrentHashMap.newKeySet();

    /**
     * Consumes the items on a pool of {@code poolSize} threads and waits up to the timeout; a call
     * while a run of the same name is going on is skipped.
     */
    public <T> void consumeIfNotRunning(String name, int poolSize, List<T> items, Consumer<T> consumer,
            int timeoutSeconds) {
        // A false result means another caller holds the name, so this call does nothing.
        if (!running.add(name)) {
            log.info("'{}' is running, skip this run", name);
            return;
        }
        // poolSize must be positive for the pool to be built.
        ExecutorService pool = Executors.newFixedThreadPool(poolSize);
        try {
            items.forEach(item -> pool.execute(() -> consumer.accept(item)));
            // No new items are accepted after this, but queued ones still run, so awaitTermination
            // can end once they finish.
            pool.shutdown();
            if (!pool.awaitTermination(timeoutSeconds, TimeUnit.SECONDS)) {
                log.warn("'{}' did not finish in {} s", name, timeoutSeconds);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // Interrupts items still running after a timeout or an interrupt. The name is released
            // last so the next call can start.
            pool.shutdownNow();
            running.remove(name);
        }
    }
}
