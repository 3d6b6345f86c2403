/*
 * Declares the statuses of an SSL update of obproxy servers for AbstractPrepareObproxyTask:
 * RUNNING before, SSL_UPDATING while working and RUNNING as the target.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;

public class PrepareUpdateOdpServerSSLTask extends AbstractPrepareObproxyTask {
    @Override
    public String getName() {
        return "Prepare update obproxy server ssl";
    }

    @Override
    ObproxyServerStatus getFormerStatus() {
        return ObproxyServerStatus.RUNNING;
    }

    @Override
    ObproxyServerStatus getWorkStatus() {
        return ObproxyServerStatus.SSL_UPDATING;
    }

    @Override
    ObproxyServerStatus getTargetStatus() {
        return ObproxyServerStatus.RUNNING;
    }
}
