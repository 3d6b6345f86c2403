/*
 * Declares the statuses of an upgrade for AbstractPrepareObproxyTask: RUNNING as the former
 * status, UPGRADING while working and RUNNING as the target.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.task.runtime.Subtask;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareUpgradeObproxyTask extends AbstractPrepareObproxyTask implements Subtask {

    @Override
    public ObproxyServerStatus getFormerStatus() {
        // As in refresh, the former status matches the target, so an upgraded server returns to
        // RUNNING.
        return ObproxyServerStatus.RUNNING;
    }

    @Override
    public ObproxyServerStatus getWorkStatus() {
        return ObproxyServerStatus.UPGRADING;
    }

    @Override
    public ObproxyServerStatus getTargetStatus() {
        return ObproxyServerStatus.RUNNING;
    }

    @Override
    public String getName() {
        return "Prepare upgrade obproxy";
    }
}
