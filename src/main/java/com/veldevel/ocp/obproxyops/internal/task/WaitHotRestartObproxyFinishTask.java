/*
 * Waits for a hot restart of one proxy server to finish by polling the obproxy process list on its
 * host through the agent. It takes the server id from the parallel server-id list. It finds the
 * pre-restart pid among the "serverId|pid" entries and reads per-server timeouts from
 * "serverId|value" entries. Three waits run in order: a new process appears, the old pid
 * disappears, and a connection operator can be created. All three run even if an earlier one
 * fails, and only afterwards are the results checked.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.common.lang.pattern.InterruptibleRetryer;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.process.GetProcessInfoResult;
import com.veldevel.ocp.executor.model.process.ProcessInfo;
import com.veldevel.ocp.executor.model.process.request.GetProcessInfoRequest;
import com.veldevel.ocp.obproxyops.ObproxyService;
import com.veldevel.ocp.obproxyops.internal.util.TimeUnitConvertor;
import com.veldevel.ocp.service.obproxy.SystemOdpOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * During a obproxy hot restart, obproxyd will start the new obproxy process
 * first, and then kill old obproxy process. So there should be 2 obproxy
 * process running for a while, and the old obproxy process will exit
 * eventually.
 *
 */
@Slf4j
public class WaitHotRestartObproxyFinishTask implements Subtask {

    private static final String OBPROXY_PROCESS_NAME = "obproxy";
    /**
     * Poll interval passed to every retryer call; attempt counts are timeout / waitPeriod + 1, so
     * timeouts and this interval share one unit.
     */
    private final int waitPeriod = 5;

    @Override
    public String getName() {
        return "Wait hot restart obproxy finish";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context context) {
        Long serverId = ContextUtils.getContextParallelLongValue(context, ContextKey.OBPROXY_SERVER_IDS);
        ObproxyService obproxyService = Beans.obproxyService();
        ObproxyServerEntity obproxyServerEntity = obproxyService.nullSafeGetServer(serverId);
        List<String> obproxyPidInfoList = ContextUtils.getContextList(context, ContextKey.OBPROXY_PID_INFO_LIST);
        // The trailing '|' keeps server 1 from matching entries of server 12.
        String prefix = serverId + "|";
        List<String> oldProcessPidInfo =
                obproxyPidInfoList.stream().filter(pidInfo -> pidInfo.startsWith(prefix)).collect(Collectors.toList());
        // Exactly one pre-restart entry per server is required; none or several abort the task.
        ExceptionUtils.unExpected(oldProcessPidInfo.size() == 1, "Obproxy process number before restart should be 1");
        // For an entry "7|12345", splitting on the escaped '|' (split takes a regex) yields pid
        // 12345.
        int oldPid = Integer.parseInt(oldProcessPidInfo.get(0).split("\\|")[1]);

        int rollbackTimeoutParam =
                getTimeoutParamValueFromContext(context, ContextKey.OBPROXY_HOT_UPGRADE_ROLLBACK_TIMEOUT_INFO_LIST, serverId);
        log.info("The timeout of new proxy process start is {}s.", rollbackTimeoutParam);
        int exitTimeoutParam =
                getTimeoutParamValueFromContext(context, ContextKey.OBPROXY_HOT_UPGRADE_EXIT_TIMEOUT_INFO_LIST, serverId);
        log.info("The timeout of old proxy process exit is {}s.", exitTimeoutParam);

        boolean newProcessStarted = waitForNewProcessStart(obproxyServerEntity, oldPid, rollbackTimeoutParam);
        boolean oldProcessExited = waitForOldProcessExit(obproxyServerEntity, oldPid, exitTimeoutParam);
        boolean obproxyNormal = waitForObproxyAvailable(obproxyServerEntity.getId());

        // Checks run in a different order from the waits, so an unavailable proxy is reported
        // before an old process that never exited.
        ExceptionUtils.unExpected(newProcessStarted, "Obproxy hot restart failed, the new obproxy process start failed.");
        ExceptionUtils.unExpected(obproxyNormal, "Obproxy hot restart failed, the new obproxy process not available.");
        ExceptionUtils.unExpected(oldProcessExited, "Obproxy hot restart failed, the old obproxy process exit failed.");
        return context;
    }

    /**
     * Counts as started only when exactly one obproxy pid other than the old one is listed; zero
     * or two such pids keep it polling.
     */
    private boolean waitForNewProcessStart(ObproxyServerEntity obproxyServer, int oldPid, int timeout) {
        // A timeout of -1 means using the timeout of the current task.
        final int realTimeout = timeout == -1 ? getTimeout() : timeout;
        RemoteExecutorFactory remoteExecutorFactory = Beans.remoteExecutorFactory();
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(obproxyServer.getHostId());
        Callable<Boolean> callable = () -> {
            GetProcessInfoResult processInfoByName =
                    agentExecutor.getProcessInfoByName(GetProcessInfoRequest.builder()
                            .processName(OBPROXY_PROCESS_NAME)
                            .build());
            List<ProcessInfo> processInfos = processInfoByName.getProcessInfoList();
            log.info("The process infos on host={} are {}", obproxyServer.getHostId(), processInfos);
            List<Integer> filteredPids = processInfos.stream()
                    .map(ProcessInfo::getPid)
                    .filter(pid -> !Objects.equals(pid, oldPid))
                    .collect(Collectors.toList());
            boolean isNewProxyStart = filteredPids.size() == 1;
            log.info("Is new proxy process start: {}", isNewProxyStart);
            return isNewProxyStart;
        };
        return InterruptibleRetryer.callWithLastResult(callable, waitPeriod, realTimeout / waitPeriod + 1);
    }

    private boolean waitForOldProcessExit(ObproxyServerEntity obproxyServer, int oldPid, int timeout) {
        // A timeout of -1 means using the timeout of the current task.
        final int realTimeout = timeout == -1 ? getTimeout() : timeout;
        RemoteExecutorFactory remoteExecutorFactory = Beans.remoteExecutorFactory();
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(obproxyServer.getHostId());
        Callable<Boolean> callable = () -> {
            GetProcessInfoResult processInfoByName =
                    agentExecutor.getProcessInfoByName(GetProcessInfoRequest.builder()
                            .processName(OBPROXY_PROCESS_NAME)
                            .build());
            List<ProcessInfo> processInfos = processInfoByName.getProcessInfoList();
            log.info("The process infos on host={} are {}", obproxyServer.getHostId(), processInfos);
            List<Integer> pids = processInfos.stream()
                    .map(ProcessInfo::getPid)
                    .collect(Collectors.toList());
            // True as soon as the old pid is absent, whatever else is running, including when no
            // obproxy process is listed at all.
            boolean isOldProxyExit = !pids.contains(oldPid);
            log.info("Is old proxy process exit: {}", isOldProxyExit);
            return isOldProxyExit;
        };
        return InterruptibleRetryer.callWithLastResult(callable, waitPeriod, realTimeout / waitPeriod + 1);
    }

    /**
     * Uses this subtask's timeout rather than a context parameter; the proxy counts as available
     * once an operator is created without an exception.
     */
    private boolean waitForObproxyAvailable(Long serverId) {
        SystemOdpOperatorFactory systemOdpOperatorFactory = Beans.systemOdpOperatorFactory();
        Callable<Boolean> callable = () -> {
            try {
                systemOdpOperatorFactory.createOdpOperator(serverId);
                log.info("Create obproxy operator(id={}) success, obproxy process is available.", serverId);
                return true;
            } catch (Exception ex) {
                log.warn("Try to create obproxy(id={}) operator failed, obproxy process is abnormal.",
                        serverId, ex);
                return false;
            }
        };
        return InterruptibleRetryer.callWithLastResult(callable, waitPeriod, getTimeout() / waitPeriod + 1);
    }

    /**
     * Returns -1 for the literal "-1", which the callers turn into this subtask's timeout. Any
     * other value goes through TimeUnitConvertor. The subtask timeout is returned when no entry
     * matches or conversion fails. An entry "3|" splits into one element, so index 1 throws and is
     * caught, giving the fallback.
     */
    private int getTimeoutParamValueFromContext(Context context, ContextKey key, Long serverId) {
        String prefix = serverId + "|";
        List<String> timeoutParamList = ContextUtils.getContextList(context, key);
        Optional<String> timeoutParamOptional = timeoutParamList.stream()
                .filter(paramInfo -> paramInfo.startsWith(prefix))
                .findFirst();
        try {
            if (timeoutParamOptional.isPresent()) {
                String paramValue = timeoutParamOptional.get().split("\\|")[1];
                return "-1".equals(paramValue) ? -1 : TimeUnitConvertor.convertToSeconds(paramValue);
            } else {
                log.warn("Can not find param from context, will use current subtask timeout {} s", getTimeout());
            }
        } catch (Exception ex) {
            // An unparsable value falls back to the subtask timeout, so only a warn msg is logged.
            log.warn("Convert rollback timeout param(hot_upgrade_rollback_timeout) failed, " +
                    "will use current subtask timeout {} s.", getTimeout());
        }
        return getTimeout();
    }

    @Override
    public Context rollback(Context context) {
        log.info("Do nothing when rollback.");
        return context;
    }

    @Override
    public void cancel() {
    }

}
