/*
 * Gives AbstractPrepareObproxyTask the status triple for deleting a server. There is no former
 * status, the work status is DELETING and the target is RUNNING.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.task.runtime.Subtask;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareDeleteObproxyTask extends AbstractPrepareObproxyTask implements Subtask {

    /**
     * Returns null, unlike the create variant, which names CREATING as its former status.
     */
    @Override
    public ObproxyServerStatus getFormerStatus() {
        return null;
    }

    @Override
    public ObproxyServerStatus getWorkStatus() {
        return ObproxyServerStatus.DELETING;
    }

    @Override
    public ObproxyServerStatus getTargetStatus() {
        return ObproxyServerStatus.RUNNING;
    }

    @Override
    public String getName() {
        return "Prepare delete obproxy";
    }

}
