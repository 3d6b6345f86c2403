/*
 * Supplies the status hooks of AbstractPrepareObproxyTask for the take-over step: the former and
 * working statuses are both TAKINGOVER, and the target status is RUNNING.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;

public class StartTakeOverTask extends AbstractPrepareObproxyTask {

    @Override
    ObproxyServerStatus getFormerStatus() {
        return ObproxyServerStatus.TAKINGOVER;
    }

    @Override
    ObproxyServerStatus getWorkStatus() {
        return ObproxyServerStatus.TAKINGOVER;
    }

    @Override
    ObproxyServerStatus getTargetStatus() {
        return ObproxyServerStatus.RUNNING;
    }

    @Override
    public String getName() {
        return "Start taking over";
    }

}
