/*
 * Gives AbstractPrepareObproxyTask the status triple for enabling server SSL. The former and work
 * status are both SSL_ENABLING, and the target is RUNNING.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;

public class PrepareEnableObProxyServerSSLTask extends AbstractPrepareObproxyTask {

    @Override
    public String getName() {
        return "Prepare enable obproxy server ssl";
    }

    @Override
    ObproxyServerStatus getFormerStatus() {
        return ObproxyServerStatus.SSL_ENABLING;
    }

    @Override
    ObproxyServerStatus getWorkStatus() {
        return ObproxyServerStatus.SSL_ENABLING;
    }

    @Override
    ObproxyServerStatus getTargetStatus() {
        return ObproxyServerStatus.RUNNING;
    }

}
