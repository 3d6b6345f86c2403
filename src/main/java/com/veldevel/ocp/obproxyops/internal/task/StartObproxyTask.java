/*
 * Starts the obproxy process on the host of the server named in the task context, then confirms it
 * is running. run reads the cluster and server ids, picks an option string through the
 * needStartOptStr hook, makes sure the server entity has an install path and saves it, calls the
 * operation manager to start the process, pauses for waitPeriod, and then polls for a process
 * named obproxy. rollback force-stops that process by name and polls until it is gone. Both polls
 * share waitPeriod and waitTimes, so changing either one changes how long start and rollback wait.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.common.lang.pattern.InterruptibleRetryer;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.TaskUtils;
import com.veldevel.ocp.obproxyops.ObproxyService;
import com.veldevel.ocp.obproxyops.internal.ObproxyHostOperationService;
import com.veldevel.ocp.obproxyops.internal.ObproxyOperationManagerImpl;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.concurrent.Callable;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class StartObproxyTask implements Subtask {

    @Getter
    protected int waitTimes = 10;

    @Setter(AccessLevel.PACKAGE)
    @Getter
    protected int waitPeriod = 10;

    @Override
    public String getName() {
        return "Start obproxy process";
    }

    @Override
    public int getDefaultTimeout() {
        // Timeout reported to the task runtime. It has to cover the initial pause plus up to
        // waitTimes polls spaced by waitPeriod.
        return 600;
    }

    @Override
    public void cancel() {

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
        // optString stays null when needStartOptStr is false and the cluster is not in RS_LIST
        // mode, and that null is passed on to startObproxy.
        String optString = null;
        if (needStartOptStr()) {
            optString = obproxyOperationManager.buildStartObproxyOptionString(clusterEntity, serverEntity);
        } else {
            // When full start options are skipped, only RS_LIST clusters get an option string,
            // built from the cluster alone by the restart builder.
            if (ObproxyWorkMode.RS_LIST.equals(clusterEntity.getWorkMode())) {
                optString = obproxyOperationManager.buildRestartObproxyOptionString(clusterEntity);
            }
        }

        // Persist installPath to server entity
        String ctxInstallPath = context.get(ContextKey.INSTALL_PATH);
        // An install path in the context overrides the one already stored on the server entity.
        if (!StringUtils.isEmpty(ctxInstallPath)) {
            serverEntity.setInstallPath(ctxInstallPath);
        }

        // If installPath is still empty, fall back to the default obproxy install path of the host
        if (StringUtils.isEmpty(serverEntity.getInstallPath())) {
            ObproxyHostOperationService obproxyHostOperationService =
                BeanUtils.getBean(ObproxyHostOperationService.class);
            // The host default is used only when neither the context nor the stored entity gave a
            // path.
            String installPath = obproxyHostOperationService.getObproxyInstallPath(serverEntity.getHostId());
            serverEntity.setInstallPath(installPath);
        }

        ObproxyServerRepository obproxyServerRepository = BeanUtils.getBean(ObproxyServerRepository.class);
        // The entity is saved with its resolved install path before startObproxy receives that
        // same entity.
        obproxyServerRepository.saveAndFlush(serverEntity);

        log.info("starting obproxy");
        obproxyOperationManager.startObproxy(hostId, clusterEntity.getName(), serverEntity, optString);
        // The first pause gives the process time to appear before polling starts. Without it,
        // early polls count against waitTimes.
        TaskUtils.waitFor(waitPeriod);
        waitForObproxyStart(hostId);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        log.info("Need to stop obproxy when rollback.");
        Long serverId = ContextUtils.getObproxyServerId(context);
        ObproxyService obproxyService = BeanUtils.getBean(ObproxyService.class);
        ObproxyServerEntity serverEntity = obproxyService.nullSafeGetServer(serverId);
        long hostId = serverEntity.getHostId();
        HostOperationService hostOperationService = Beans.hostOperationService();
        // Rollback kills every process named obproxy on the host. It does not read the cluster id
        // or the option string.
        hostOperationService.forceStopProcessByName(hostId, "obproxy");
        waitForObproxyStop(hostId);
        log.info("Stop obproxy success.");
        return context;
    }

    /**
     * Hook for subclasses. Returning false makes run skip buildStartObproxyOptionString and fall
     * back to the RS_LIST-only restart options.
     */
    protected boolean needStartOptStr() {
        return true;
    }

    private void waitForObproxyStart(Long hostId) {
        HostOperationService hostOperationService = Beans.hostOperationService();
        Callable<Boolean> callable = () -> hostOperationService.processExists(hostId, "obproxy");
        // callWithLastResult is given the existence check, waitPeriod and waitTimes. Its final
        // boolean goes to ExceptionUtils.unExpected with the "not started" message.
        boolean processStarted = InterruptibleRetryer.callWithLastResult(callable, waitPeriod, waitTimes);
        ExceptionUtils.unExpected(processStarted, "obproxy process not started");
    }

    private void waitForObproxyStop(Long hostId) {
        HostOperationService hostOperationService = Beans.hostOperationService();
        // The check is negated so the same retryer call waits for the process to disappear.
        Callable<Boolean> callable = () -> !hostOperationService.processExists(hostId, "obproxy");
        boolean processStopped = InterruptibleRetryer.callWithLastResult(callable, waitPeriod, waitTimes);
        ExceptionUtils.unExpected(processStopped, "obproxy process not stopped");
    }

}
