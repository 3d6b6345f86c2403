/*
 * Brings one proxy host into a standard state. It prepares the server's directories, stops the
 * obproxyd.sh script, optionally restarts the proxy process, and then starts obproxyd again unless
 * the cluster works in OB_SHARDING mode. Whether to restart comes from a JSON map in the context
 * keyed by server id, defaulting to true. The proxy is stopped through the host agent with a soft
 * stop, a pause, then polling until the process is gone, with waitPeriod and waitTimes bounding
 * the wait.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.lang.pattern.InterruptibleRetryer;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.TaskUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.process.request.CheckProcessExistsRequest;
import com.veldevel.ocp.executor.model.process.request.StopProcessRequest;
import com.veldevel.ocp.obproxyops.ObproxyService;
import com.veldevel.ocp.obproxyops.internal.ObproxyOperationManagerImpl;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class StandardizeObproxyTask implements Subtask {

    /**
     * Set by cancel and reset at the start of each run.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * Maximum number of polls passed to the retryer when waiting for a stopped process to
     * disappear.
     */
    @Getter
    private int waitTimes = 50;

    /**
     * Used as the interval for both TaskUtils.waitFor and the retryer, so the poll wait is bounded
     * by about waitTimes times waitPeriod (50 × 3 = 150).
     */
    @Getter
    private int waitPeriod = 3;

    @Override
    public String getName() {
        return "Standardize obproxy";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context c) {
        // Clears a cancel left from an earlier run, so a reused instance starts uncancelled.
        cancelled.set(false);
        boolean needRestart = getNeedRestartFromContext(c);
        Long hostId = ContextUtils.getHostId(c);
        ObproxyOperationManagerImpl obproxyOperationManager = BeanUtils.getBean(ObproxyOperationManagerImpl.class);
        Long obproxyServerId = ContextUtils.getObproxyServerId(c);
        ObproxyService obproxyService = BeanUtils.getBean(ObproxyService.class);

        ObproxyServerEntity obproxyServer = obproxyService.nullSafeGetServer(obproxyServerId);
        obproxyOperationManager.prepareDirectories(hostId, obproxyServer);
        log.info("stopping obproxyd...");
        // obproxyd is stopped before any restart and started again only at the end, so the proxy
        // restarts while the script is down.
        stopObproxyd(hostId);

        log.info("needs to restart obproxy: {}", needRestart);
        if (needRestart) {
            log.info("restarting obproxy...");
            Long clusterId = ContextUtils.getContextLongValue(c, ContextKey.OBPROXY_CLUSTER_ID);
            restartObproxy(clusterId, hostId, obproxyServerId);
        }
        // The cluster id is read again outside the branch because the work-mode check needs it
        // whether or not a restart happened.
        Long clusterId = ContextUtils.getContextLongValue(c, ContextKey.OBPROXY_CLUSTER_ID);
        ObproxyClusterEntity clusterEntity = obproxyService.nullSafeGetCluster(clusterId);
        if (clusterEntity.getWorkMode() != ObproxyWorkMode.OB_SHARDING) {
            log.info("starting obproxyd...");
            // The server passed to startObproxyd is found by host id among the cluster's servers,
            // not by the context's server id; the first match wins.
            Optional<ObproxyServerEntity> serverEntityOpt = clusterEntity.getServers().stream()
                    .filter(s -> s.getHostId().equals(hostId))
                    .findFirst();
            // If no server of the cluster is on this host, the task fails with COMMON_NOT_FOUND,
            // naming the host id.
            ExceptionUtils.require(serverEntityOpt.isPresent(), ErrorCodes.COMMON_NOT_FOUND,
                    ObproxyServerEntity.class, "hostId:" + hostId);
            obproxyOperationManager.startObproxyd(hostId, clusterEntity.getName(), serverEntityOpt.get());
        }
        return c;
    }

    private boolean getNeedRestartFromContext(Context c) {
        Map<String, Boolean> needRestartMap = JsonUtils.fromJson(
                ContextUtils.getContextValue(c, ContextKey.OBPROXY_NEED_RESTART), Map.class);
        Long serverId = ContextUtils.getObproxyServerId(c);
        // A server id missing from the map means restart: with map {"7": false}, server 7 gives
        // false and server 8 gives true.
        return needRestartMap.getOrDefault(String.valueOf(serverId), true);
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }

    @Override
    public void cancel() {
        // Only raises the flag; no process or wait is interrupted here.
        cancelled.set(true);
    }


    /**
     * Stops the proxy by process name, then rebuilds the start options from the current server and
     * cluster rows and starts it again.
     */
    private void restartObproxy(Long clusterId, Long hostId, Long serverId) {
        stopObproxy(hostId);
        ObproxyOperationManagerImpl obproxyOperationManager = BeanUtils.getBean(ObproxyOperationManagerImpl.class);
        ObproxyService obproxyService = BeanUtils.getBean(ObproxyService.class);
        ObproxyServerEntity serverEntity = obproxyService.nullSafeGetServer(serverId);
        ObproxyClusterEntity clusterEntity = obproxyService.nullSafeGetCluster(clusterId);
        String optStr = obproxyOperationManager.buildStartObproxyOptionString(clusterEntity, serverEntity);
        obproxyOperationManager.startObproxy(hostId, clusterEntity.getName(), serverEntity, optStr);
    }

    private void stopObproxy(Long hostId) {
        stopProcess("obproxy", hostId);
    }

    private void stopObproxyd(Long hostId) {
        BeanUtils.getBean(HostOperationService.class).stopProcessByKeyword(hostId, "obproxyd.sh");
        // Stops by keyword match on the script name and waits one period; nothing checks
        // afterwards that the script has exited.
        TaskUtils.waitFor(waitPeriod);
    }


    private void stopProcess(String name, Long hostId) {
        RemoteExecutorFactory remoteExecutorFactory = BeanUtils.getBean(RemoteExecutorFactory.class);
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        // If no process with this name exists, it returns at once and skips both waits.
        if (!agentExecutor.processExists(CheckProcessExistsRequest.builder().name(name).build())) {
            return;
        }
        // force(false) asks for a normal stop, and the pause that follows gives the process time
        // to exit before polling.
        agentExecutor.stopProcess(StopProcessRequest.builder().byName(name).force(false).build());
        TaskUtils.waitFor(waitPeriod);
        Callable<Boolean> callable =
                () -> !agentExecutor.processExists(CheckProcessExistsRequest.builder().name(name).build());
        // Polls until the process no longer exists, returning the last result once the retries run
        // out.
        boolean processStopped = InterruptibleRetryer.callWithLastResult(callable, waitPeriod, waitTimes);
        // If the process still exists after polling, the task fails with a message such as
        // "obproxy process not quit".
        ExceptionUtils.unExpected(processStopped, String.format("%s process not quit", name));
    }
}
