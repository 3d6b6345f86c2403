/*
 * Starts the obproxyd.sh script on the server's host and confirms it is running. Clusters in
 * OB_SHARDING work mode are skipped. run looks up the server and cluster from the context ids,
 * calls the operation manager's startObproxyd, pauses for waitPeriod, and polls for the script
 * with InterruptibleRetryer. rollback does not check the work mode: it force-stops any process
 * matching the keyword obproxyd.sh and polls until none remains. The start and stop waits share
 * waitPeriod and waitTimes.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.common.lang.pattern.InterruptibleRetryer;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.TaskUtils;
import com.veldevel.ocp.obproxyops.ObproxyService;
import com.veldevel.ocp.obproxyops.internal.ObproxyOperationManagerImpl;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.concurrent.Callable;

import lombok.AccessLevel;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class StartObproxydTask implements Subtask {

    /**
     * Attempt count for both retry loops. It has no setter, so only waitPeriod can be changed from
     * outside.
     */
    private int waitTimes = 10;

    /**
     * Pause after the start call and interval between retries. The package-level setter lets code
     * in this package change it.
     */
    @Setter(AccessLevel.PACKAGE)
    protected int waitPeriod = 10;

    @Override
    public String getName() {
        return "Start obproxyd process";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context context) {
        Long clusterId = ContextUtils.getContextLongValue(context, ContextKey.OBPROXY_CLUSTER_ID);
        Long serverId = ContextUtils.getObproxyServerId(context);
        ObproxyService obproxyService = BeanUtils.getBean(ObproxyService.class);
        ObproxyServerEntity serverEntity = obproxyService.nullSafeGetServer(serverId);
        ObproxyClusterEntity clusterEntity = obproxyService.nullSafeGetCluster(clusterId);
        Long hostId = serverEntity.getHostId();
        ObproxyOperationManagerImpl obproxyOperationManager = BeanUtils.getBean(ObproxyOperationManagerImpl.class);
        // The work mode comes from the server entity's own cluster, not from clusterEntity loaded
        // by the context id. For OB_SHARDING, run does nothing and returns the context unchanged.
        if (serverEntity.getCluster().getWorkMode() != ObproxyWorkMode.OB_SHARDING) {
            log.info("Starting obproxyd.");
            obproxyOperationManager.startObproxyd(hostId, clusterEntity.getName(), serverEntity);
            // The initial pause keeps the first existence check from running right after launch.
            TaskUtils.waitFor(waitPeriod);
            waitForObproxydStart(hostId);
            log.info("Start obproxyd success.");
        }
        return context;
    }

    @Override
    public Context rollback(Context context) {
        log.info("Need to stop obproxyd when rollback.");
        Long serverId = ContextUtils.getObproxyServerId(context);
        ObproxyService obproxyService = BeanUtils.getBean(ObproxyService.class);
        ObproxyServerEntity serverEntity = obproxyService.nullSafeGetServer(serverId);
        long hostId = serverEntity.getHostId();
        HostOperationService hostOperationService = Beans.hostOperationService();
        // Matching is by keyword rather than by exact name, unlike the obproxy stop. The same
        // string is then used with processExists for the stop poll.
        hostOperationService.forceStopProcessByKeyword(hostId, "obproxyd.sh");
        waitForObproxydStop(hostId);
        log.info("Stop obproxyd success.");
        return context;
    }

    @Override
    public void cancel() {

    }

    protected void waitForObproxydStart(Long hostId) {
        HostOperationService hostOperationService = Beans.hostOperationService();
        // The result of the last retry decides, so a script that appears only on the final attempt
        // still counts as started.
        Callable<Boolean> callable = () -> hostOperationService.processExists(hostId, "obproxyd.sh");
        boolean processStarted = InterruptibleRetryer.callWithLastResult(callable, waitPeriod, waitTimes);
        ExceptionUtils.unExpected(processStarted, "obproxyd.sh process not started");
    }

    protected void waitForObproxydStop(Long hostId) {
        HostOperationService hostOperationService = Beans.hostOperationService();
        // Negated existence check, so the retryer reports true once no obproxyd.sh process
        // remains.
        Callable<Boolean> callable = () -> !hostOperationService.processExists(hostId, "obproxyd.sh");
        boolean processStopped = InterruptibleRetryer.callWithLastResult(callable, waitPeriod, waitTimes);
        ExceptionUtils.unExpected(processStopped, "obproxyd.sh process not stopped");
    }

}
