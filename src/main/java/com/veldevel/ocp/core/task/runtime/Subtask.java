package com.veldevel.ocp.core.task.runtime;

import com.veldevel.ocp.core.task.common.Context;

/**
 * One step of a task. The engine calls run, then retry up to getRetryCount times while it fails;
 * when the task fails it calls rollback on every run, newest first, unless prohibitRollback.
 */
public interface Subtask {

    String getName();

    /**
     * Timeout in seconds.
     */
    int getDefaultTimeout();

    Context run(Context context);

    Context rollback(Context context);

    void cancel();

    /**
     * Reruns run with the same context unless overridden.
     */
    default Context retry(Context context) {
        return run(context);
    }

    default boolean prohibitRollback() {
        return false;
    }

    /**
     * Zero means a failed run is not retried.
     */
    default int getRetryCount() {
        return 0;
    }

    /**
     * In seconds. Override it to vary the timeout per instance.
     */
    default int getTimeout() {
        return getDefaultTimeout();
    }
}
