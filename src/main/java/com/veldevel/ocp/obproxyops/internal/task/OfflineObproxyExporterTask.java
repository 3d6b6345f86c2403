/*
 * Takes the obproxy exporter offline on one host through the host agent. Rollback does nothing.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.compute.agent.HostAgentService;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class OfflineObproxyExporterTask implements Subtask {
    @Override
    public String getName() {
        return "Offline obproxy exporter";
    }

    @Override
    public int getDefaultTimeout() {
        return 30;
    }

    @Override
    public void cancel() {

    }

    @Override
    public Context run(Context context) {
        HostAgentService hostAgentService = BeanUtils.getBean(HostAgentService.class);
        // Picks this run's single host id from the HOST_IDS list through the parallel-value
        // helper, then tells the agent to offline the OB_PROXY exporter on that host.
        Long hostId = ContextUtils.getContextParallelLongValue(context, ContextKey.HOST_IDS);
        hostAgentService.offlineExporter(hostId, HostServiceType.OB_PROXY);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        log.info("need to do nothing when rollback");
        return context;
    }
}
