/*
 * Gives AbstractPrepareObproxyTask the status triple for disabling server SSL. The former and work
 * status are both SSL_DISABLING, and the target is RUNNING.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;

public class PrepareDisableOdpServerSSLTask extends AbstractPrepareObproxyTask {

    @Override
    public String getName() {
        return "Prepare update obproxy server ssl";
    }

    @Override
    ObproxyServerStatus getFormerStatus() {
        return ObproxyServerStatus.SSL_DISABLING;
    }

    @Override
    ObproxyServerStatus getWorkStatus() {
        return ObproxyServerStatus.SSL_DISABLING;
    }

    @Override
    ObproxyServerStatus getTargetStatus() {
        return ObproxyServerStatus.RUNNING;
    }

}
