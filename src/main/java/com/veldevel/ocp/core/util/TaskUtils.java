package com.veldevel.ocp.core.util;

import java.util.concurrent.TimeUnit;

/**
 * Helpers for subtasks.
 */
public class TaskUtils {

    /**
     * Sleeps; an interrupt ends the wait with an unchecked exception.
     */
    public static void waitFor(int seconds) {
        try {
            TimeUnit.SECONDS.sleep(seconds);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code up the stack still sees the interrupt.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting", e);
        }
    }
}
