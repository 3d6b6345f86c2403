package com.veldevel.ocp.common.lang.pattern;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

/**
 * Polls a condition; an interrupt ends the wait.
 */
@Slf4j
public class InterruptibleRetryer {

    /**
     * Calls the callable up to {@code maxTimes} times, {@code intervalSeconds} apart, and stops at
     * the first true. The result of the last attempt decides: an attempt that throws counts as
     * false, and an interrupt during the wait ends the polling with false.
     */
    public static boolean callWithLastResult(Callable<Boolean> callable, int intervalSeconds, int maxTimes) {
        boolean result = false;
        for (int i = 0; i < maxTimes; i++) {
            // No wait before the first attempt: maxTimes 3 at 5 seconds sleeps at most 10 seconds
            // in total. maxTimes 0 returns false without calling.
            if (i > 0) {
                try {
                    TimeUnit.SECONDS.sleep(intervalSeconds);
                } catch (InterruptedException e) {
                    // Sets the interrupt flag again so the caller's thread still sees the
                    // interrupt.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            try {
                // A null result counts as false.
                result = Boolean.TRUE.equals(callable.call());
            } catch (Exception e) {
                log.warn("Attempt {} of {} failed: {}", i + 1, maxTimes, e.getMessage());
                result = false;
            }
            if (result) {
                return true;
            }
        }
        return result;
    }
}
