/*
 * Restarts one obproxy server and waits until it accepts connections. Before stopping anything, it
 * fills in a missing install path and saves the entity. Then it stops the obproxyd.sh daemon and
 * the obproxy process, polls until both are gone, and restarts obproxy. An option string is passed
 * only in RS_LIST work mode. Except in OB_SHARDING mode it also starts obproxyd. It then polls
 * until the required processes exist and finally retries opening an operator connection.
 * waitPeriod and waitTimes set both the pauses and the attempt counts used throughout.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import static com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode.RS_LIST;
import static com.veldevel.ocp.core.task.common.ContextKey.OBPROXY_SERVER_IDS;
import static com.veldevel.ocp.core.util.BeanUtils.getBean;
import static com.veldevel.ocp.core.util.ExceptionUtils.unExpected;
import static com.veldevel.ocp.core.util.TaskUtils.waitFor;

import com.veldevel.ocp.common.lang.pattern.InterruptibleRetryer;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obproxyops.ObproxyService;
import com.veldevel.ocp.obproxyops.internal.ObproxyHostOperationService;
import com.veldevel.ocp.obproxyops.internal.ObproxyOperationManagerImpl;
import com.veldevel.ocp.service.obproxy.SystemOdpOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.concurrent.Callable;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class RestartObproxyTask implements Subtask {

    /**
     * Attempt count for the stop and start polls and for the connection retries in
     * waitForObproxyConnectable.
     */
    @Getter
    private int waitTimes = 30;

    /**
     * Value passed to waitFor between steps and used as the interval argument for each poll.
     */
    @Getter
    private int waitPeriod = 10;

    private static final String OBPROXY_PROCESS_NAME = "obproxy";

    private static final String OBPROXYD_PROCESS_NAME = "obproxyd.sh";

    @Override
    public String getName() {
        return "Restart obproxy process";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public void cancel() {}

    @Override
    public Context run(Context context) {
        ObproxyService obproxyService = getBean(ObproxyService.class);
        ObproxyOperationManagerImpl obproxyOperationManager = getBean(ObproxyOperationManagerImpl.class);
        HostOperationService hostOperationService = Beans.hostOperationService();

        // Picks the single server id this subtask instance works on from the OBPROXY_SERVER_IDS
        // entry.
        Long serverId = ContextUtils.getContextParallelLongValue(context, OBPROXY_SERVER_IDS);
        ObproxyServerEntity serverEntity = obproxyService.nullSafeGetServer(serverId);
        Long hostId = serverEntity.getHostId();

        // With no recorded install path, it is looked up on the host and set on the entity, so the
        // restart below has a path to use.
        if (StringUtils.isEmpty(serverEntity.getInstallPath())) {
            ObproxyHostOperationService obproxyHostOperationService = getBean(ObproxyHostOperationService.class);
            String installPath = obproxyHostOperationService.getObproxyInstallPath(serverEntity.getHostId());
            serverEntity.setInstallPath(installPath);
        }

        ObproxyServerRepository obproxyServerRepository = getBean(ObproxyServerRepository.class);
        // Saves the entity, including any filled-in install path, before any process is touched.
        obproxyServerRepository.saveAndFlush(serverEntity);

        // obproxyd.sh is matched by keyword and stopped before the obproxy process, and each stop
        // is followed by a pause.
        hostOperationService.stopProcessByKeyword(hostId, OBPROXYD_PROCESS_NAME);
        waitFor(waitPeriod);

        hostOperationService.stopProcessByName(hostId, OBPROXY_PROCESS_NAME);
        waitFor(waitPeriod);
        // Stopped means neither obproxy nor obproxyd.sh is still present on the host.
        Callable<Boolean> stopped = () -> !hostOperationService.processExists(hostId, OBPROXY_PROCESS_NAME)
                && !hostOperationService.processExists(hostId, OBPROXYD_PROCESS_NAME);
        // Callable, interval and attempt count are passed in, and the poll's last result decides
        // the check below.
        Boolean processStopped = InterruptibleRetryer.callWithLastResult(stopped, waitPeriod, waitTimes);
        unExpected(processStopped, "obproxy process not quit");

        // Only RS_LIST clusters get a built option string. Every other work mode restarts with
        // null options.
        String optStr = serverEntity.getCluster().getWorkMode() == RS_LIST
                ? obproxyOperationManager.buildRestartObproxyOptionString(serverEntity.getCluster()) : null;
        obproxyOperationManager.restartObproxy(hostId, serverEntity, optStr);

        waitFor(waitPeriod);
        // OB_SHARDING clusters run without obproxyd, so it is neither started nor required by the
        // start check.
        boolean useObProxyd = serverEntity.getCluster().getWorkMode() != ObproxyWorkMode.OB_SHARDING;
        if (useObProxyd) {
            obproxyOperationManager.startObproxyd(hostId, serverEntity.getCluster().getName(), serverEntity);
        }
        // Started means obproxy exists, and obproxyd.sh exists too whenever useObProxyd is true.
        Callable<Boolean> started = () -> hostOperationService.processExists(hostId, OBPROXY_PROCESS_NAME)
                && (!useObProxyd || hostOperationService.processExists(hostId, OBPROXYD_PROCESS_NAME));
        boolean processStarted = InterruptibleRetryer.callWithLastResult(started, waitPeriod, waitTimes);
        unExpected(processStarted, "obproxy process not started");
        // A running process may not accept connections yet, so the task finishes only after an
        // operator can be created.
        waitForObproxyConnectable(serverEntity);

        return context;
    }

    /**
     * Makes up to waitTimes attempts to create an operator for the server, leaving the loop on the
     * first success. After each failed attempt except the last it logs and waits waitPeriod. On
     * the last failure it logs with the exception and rethrows it. With waitTimes 30, attempts run
     * for i from 0 to 29 and the rethrow happens at i == 29.
     */
    private void waitForObproxyConnectable(ObproxyServerEntity serverEntity) {
        SystemOdpOperatorFactory systemObproxyOperatorFactory = getBean(SystemOdpOperatorFactory.class);
        for (int i = 0; i < waitTimes; i++) {
            try {
                systemObproxyOperatorFactory.createOdpOperator(serverEntity);
                break;
            } catch (Exception e) {
                if (i == waitTimes - 1) {
                    log.info("obproxy can not be connected", e);
                    throw e;
                }
                log.info("obproxy can not be connected yet");
                waitFor(waitPeriod);
            }
        }
    }

    @Override
    public Context rollback(Context context) {
        // Rollback only logs and does not undo the restart.
        log.info("need to do nothing when rollback");
        return context;
    }

}
