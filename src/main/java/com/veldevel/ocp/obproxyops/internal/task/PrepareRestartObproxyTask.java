/*
 * Declares the statuses of a restart for AbstractPrepareObproxyTask: no former status, RESTARTING
 * as the work status and RUNNING as the target.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.task.runtime.Subtask;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareRestartObproxyTask extends AbstractPrepareObproxyTask implements Subtask {

    @Override
    public ObproxyServerStatus getFormerStatus() {
        // Returns null instead of a status. Stop does the same, while refresh, upgrade and SSL
        // update return RUNNING.
        return null;
    }

    @Override
    public ObproxyServerStatus getWorkStatus() {
        return ObproxyServerStatus.RESTARTING;
    }

    @Override
    public ObproxyServerStatus getTargetStatus() {
        return ObproxyServerStatus.RUNNING;
    }

    @Override
    public String getName() {
        return "Prepare restart obproxy";
    }
}
