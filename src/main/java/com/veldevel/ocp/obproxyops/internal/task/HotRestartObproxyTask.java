/*
 * Asks one obproxy server to restart in place by writing a single command value to its
 * proxy_local_cmd parameter through an ODP operator. The server id is taken from the
 * OBPROXY_SERVER_IDS context entry. Nothing else is changed, and rollback only logs.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.odpsdk.OdpOperator;
import com.veldevel.ocp.service.obproxy.SystemOdpOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class HotRestartObproxyTask implements Subtask {

    /**
     * Written as a string because setParameter takes string values.
     */
    private static final String RESTART_FOR_PROXY_LOCAL_CMD = "2";

    @Override
    public String getName() {
        return "Hot restart obproxy";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context context) {
        // Reads the id through the parallel-value helper on the OBPROXY_SERVER_IDS key rather than
        // through a single-server key.
        Long serverId = ContextUtils.getContextParallelLongValue(context, ContextKey.OBPROXY_SERVER_IDS);
        SystemOdpOperatorFactory systemOdpOperatorFactory = Beans.systemOdpOperatorFactory();
        OdpOperator obproxyOperator = systemOdpOperatorFactory.createOdpOperator(serverId);
        // This one parameter write is the entire action, so a retry repeats only this write.
        obproxyOperator.setParameter("proxy_local_cmd", RESTART_FOR_PROXY_LOCAL_CMD);
        log.info("Set proxy_local_cmd to {} for proxy id={} success.", RESTART_FOR_PROXY_LOCAL_CMD, serverId);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        log.info("Do nothing when rollback.");
        return context;
    }

    @Override
    public void cancel() {
        // Do nothing intentionally.
    }
}
