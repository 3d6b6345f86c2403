/*
 * Declares the statuses of a refresh for AbstractPrepareObproxyTask: RUNNING as the former status,
 * REFRESHING as the work status and RUNNING as the target. The base class decides how they are
 * used.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.task.runtime.Subtask;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareRefreshObproxyTask extends AbstractPrepareObproxyTask implements Subtask {

    @Override
    public ObproxyServerStatus getFormerStatus() {
        // The former status and the target are the same, so a refreshed server ends in the status
        // it started from.
        return ObproxyServerStatus.RUNNING;
    }

    @Override
    public ObproxyServerStatus getWorkStatus() {
        return ObproxyServerStatus.REFRESHING;
    }

    @Override
    public ObproxyServerStatus getTargetStatus() {
        return ObproxyServerStatus.RUNNING;
    }

    @Override
    public String getName() {
        return "Prepare refresh obproxy";
    }

}
