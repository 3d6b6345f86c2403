/*
 * Gives AbstractPrepareObproxyTask the status triple for moving a server out of its cluster. There
 * is no former status, the work status is MOVINGOUT and the target is RUNNING.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.task.runtime.Subtask;

public class PrepareMoveOutObproxyTask extends AbstractPrepareObproxyTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare move out obproxy cluster";
    }

    @Override
    ObproxyServerStatus getFormerStatus() {
        return null;
    }

    @Override
    ObproxyServerStatus getWorkStatus() {
        return ObproxyServerStatus.MOVINGOUT;
    }

    @Override
    ObproxyServerStatus getTargetStatus() {
        return ObproxyServerStatus.RUNNING;
    }

}
