/*
 * Gives AbstractPrepareObproxyTask the status triple for creating a server. The former and work
 * status are both CREATING, and the target is RUNNING.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.task.runtime.Subtask;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareCreateObproxyTask extends AbstractPrepareObproxyTask implements Subtask {

    @Override
    public ObproxyServerStatus getFormerStatus() {
        return ObproxyServerStatus.CREATING;
    }

    @Override
    public ObproxyServerStatus getWorkStatus() {
        return ObproxyServerStatus.CREATING;
    }

    @Override
    public ObproxyServerStatus getTargetStatus() {
        return ObproxyServerStatus.RUNNING;
    }

    @Override
    public String getName() {
        return "Prepare create obproxy";
    }
}
