/*
 * Declares the statuses of a stop for AbstractPrepareObproxyTask: no former status, STOPPING while
 * working and STOPPED as the target.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.task.runtime.Subtask;

public class PrepareStopObproxyTask extends AbstractPrepareObproxyTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare stop obproxy";
    }

    @Override
    ObproxyServerStatus getFormerStatus() {
        // Null, as in restart, so no particular former status is given.
        return null;
    }

    @Override
    ObproxyServerStatus getWorkStatus() {
        return ObproxyServerStatus.STOPPING;
    }

    @Override
    ObproxyServerStatus getTargetStatus() {
        return ObproxyServerStatus.STOPPED;
    }
}
