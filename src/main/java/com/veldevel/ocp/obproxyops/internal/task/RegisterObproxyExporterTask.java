/*
 * Registers the obproxy exporter with the host agent service for the host id taken from the
 * context, using the OB_PROXY host service type.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import static com.veldevel.ocp.core.util.BeanUtils.getBean;

import com.veldevel.ocp.compute.agent.HostAgentService;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RegisterObproxyExporterTask implements Subtask {

    @Override
    public String getName() {
        return "Register obproxy exporter";
    }

    @Override
    public int getDefaultTimeout() {
        return 30;
    }

    @Override
    public void cancel() {}

    @Override
    public Context run(Context context) {
        HostAgentService hostAgentService = getBean(HostAgentService.class);
        Long hostId = ContextUtils.getHostId(context);
        // Registration is keyed by the host and the OB_PROXY service type, not by any server id.
        hostAgentService.registerExporter(hostId, HostServiceType.OB_PROXY);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        // Rollback only logs, and the registration stays in place.
        log.info("need to do nothing when rollback");
        return context;
    }
}
