/*
 * Marks the end of a task flow. Its run and rollback pass the context through unchanged, and its
 * timeout is zero.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FinishTask implements Subtask {
    @Override
    public String getName() {
        return "Finish node";
    }

    @Override
    public int getDefaultTimeout() {
        // Zero is returned because run does no work that could take time.
        return 0;
    }

    @Override
    public Context run(Context c) {
        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("need to do nothing when rollback.");
        return c;
    }

    @Override
    public void cancel() {
        // do nothing
    }
}
