/*
 * Declares the statuses of a start for AbstractPrepareObproxyTask: STOPPED as the former status,
 * STARTING while working and RUNNING as the target.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.task.runtime.Subtask;

public class PrepareStartObproxyTask extends AbstractPrepareObproxyTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare start obproxy";
    }

    @Override
    ObproxyServerStatus getFormerStatus() {
        // Start is one of the transitions whose former status differs from its target.
        return ObproxyServerStatus.STOPPED;
    }

    @Override
    ObproxyServerStatus getWorkStatus() {
        return ObproxyServerStatus.STARTING;
    }

    @Override
    ObproxyServerStatus getTargetStatus() {
        return ObproxyServerStatus.RUNNING;
    }
}
