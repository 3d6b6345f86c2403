/*
 * Restarts only the obproxyd.sh daemon of one obproxy server. It reuses waitPeriod and the stop
 * and start waits inherited from StartObproxydTask. OB_SHARDING clusters return at once, because
 * they do not run obproxyd. Otherwise it force-stops the daemon on the server's host, waits for it
 * to stop, starts it with the cluster name, pauses, and waits for it to start.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import static com.veldevel.ocp.core.util.BeanUtils.getBean;

import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.TaskUtils;
import com.veldevel.ocp.obproxyops.ObproxyService;
import com.veldevel.ocp.obproxyops.internal.ObproxyOperationManagerImpl;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RestartObproxydTask extends StartObproxydTask {

    @Override
    public String getName() {
        return "Restart obproxyd process";
    }

    @Override
    public Context run(Context context) {
        Long serverId = ContextUtils.getObproxyServerId(context);
        ObproxyService obproxyService = getBean(ObproxyService.class);
        ObproxyServerEntity serverEntity = obproxyService.nullSafeGetServer(serverId);
        ObproxyClusterEntity obproxyClusterEntity = serverEntity.getCluster();
        // The OB_SHARDING check comes before any host call, so in that mode nothing on the host
        // changes.
        if (obproxyClusterEntity.getWorkMode() == ObproxyWorkMode.OB_SHARDING) {
            log.info("Current obproxy work mode is OB_SHARDING, no need to restart obproxyd.");
            return context;
        }
        Long hostId = serverEntity.getHostId();

        HostOperationService hostOperationService = Beans.hostOperationService();
        // Uses a forced stop by keyword, not the plain stop that RestartObproxyTask uses.
        hostOperationService.forceStopProcessByKeyword(hostId, "obproxyd.sh");
        // Waits for the old daemon to be gone before starting the new one.
        waitForObproxydStop(hostId);
        log.info("Stop obproxyd success.");
        ObproxyOperationManagerImpl obproxyOperationManager = getBean(ObproxyOperationManagerImpl.class);
        obproxyOperationManager.startObproxyd(hostId, obproxyClusterEntity.getName(), serverEntity);
        // Pauses waitPeriod before waitForObproxydStart checks that the daemon is running.
        TaskUtils.waitFor(waitPeriod);
        waitForObproxydStart(hostId);
        log.info("Start obproxyd success.");

        return context;
    }

    @Override
    public Context rollback(Context context) {
        // Rollback only logs, and the restarted daemon is left running.
        log.info("Do nothing when rollback.");
        return context;
    }

}
