/*
 * Reads the two hot-upgrade timeout parameters and the obproxy process id from every obproxy
 * server listed in the context, and stores them back in the context for later subtasks. For each
 * server it queries parameters through an OdpOperator bound to the server id, and the process list
 * through an AgentExecutor on the server's host. Each result is kept as a "serverId|value" string
 * in one of three lists, and the lists are written to the context only after every server is
 * processed. A server without exactly one matching parameter, or with other than one obproxy
 * process, stops the loop at the unExpected check.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import static com.veldevel.ocp.core.task.common.ContextKey.OBPROXY_HOT_UPGRADE_EXIT_TIMEOUT_INFO_LIST;
import static com.veldevel.ocp.core.task.common.ContextKey.OBPROXY_HOT_UPGRADE_ROLLBACK_TIMEOUT_INFO_LIST;
import static com.veldevel.ocp.core.task.common.ContextKey.OBPROXY_PID_INFO_LIST;
import static com.veldevel.ocp.core.task.common.ContextKey.OBPROXY_SERVER_IDS;
import static com.veldevel.ocp.core.util.ExceptionUtils.unExpected;

import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.process.GetProcessInfoResult;
import com.veldevel.ocp.executor.model.process.ProcessInfo;
import com.veldevel.ocp.executor.model.process.request.GetProcessInfoRequest;
import com.veldevel.ocp.obproxyops.ObproxyService;
import com.veldevel.ocp.odpsdk.OdpOperator;
import com.veldevel.ocp.odpsdk.model.OdpParameter;
import com.veldevel.ocp.service.obproxy.SystemOdpOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RecordObproxyInfoTask implements Subtask {

    /**
     * Process name sent to the host agent to find the running proxy.
     */
    private static final String OBPROXY_PROCESS_NAME = "obproxy";

    /**
     * Parameter name passed to listParametersLike. The call must return exactly one row.
     */
    private static final String ROLLBACK_TIMEOUT_PARAM_NAME = "hot_upgrade_rollback_timeout";

    private static final String EXIT_TIMEOUT_PARAM_NAME = "hot_upgrade_exit_timeout";

    @Override
    public String getName() {
        return "Record obproxy info";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context context) {
        // The server ids from the context decide which servers are visited, and in what order.
        List<Long> obproxyServerIds = ContextUtils.getContextLongList(context, OBPROXY_SERVER_IDS);

        SystemOdpOperatorFactory systemOdpOperatorFactory = Beans.systemOdpOperatorFactory();
        RemoteExecutorFactory remoteExecutorFactory = Beans.remoteExecutorFactory();
        ObproxyService obproxyService = Beans.obproxyService();

        // Resolves every id to its server entity before any remote call is made.
        List<ObproxyServerEntity> obproxyServerList = obproxyServerIds.stream()
                .map(id -> obproxyService.nullSafeGetServer(id))
                .collect(Collectors.toList());

        // The three lists grow in the same server order, so the entries at one index belong to the
        // same server.
        List<String> obproxyPidInfoList = new ArrayList<>();
        List<String> rollbackTimeoutParamList = new ArrayList<>();
        List<String> exitTimeoutParamList = new ArrayList<>();
        for (ObproxyServerEntity obproxyServer : obproxyServerList) {
            Long obproxyServerId = obproxyServer.getId();
            OdpOperator operator = systemOdpOperatorFactory.createOdpOperator(obproxyServerId);
            // The unExpected check that follows requires exactly one returned row, so only get(0)
            // is read.
            List<OdpParameter> rollbackTimeoutParam = operator.listParametersLike(ROLLBACK_TIMEOUT_PARAM_NAME);
            unExpected(rollbackTimeoutParam.size() == 1,
                    ROLLBACK_TIMEOUT_PARAM_NAME + " should has just 1 record, but current has ", rollbackTimeoutParam
                            .size());
            // Entries are built as "id|value". For example, server 12 with value 60 becomes
            // "12|60".
            rollbackTimeoutParamList.add(obproxyServerId + "|" + rollbackTimeoutParam.get(0).getValue());

            List<OdpParameter> exitTimeoutParam = operator.listParametersLike(EXIT_TIMEOUT_PARAM_NAME);
            unExpected(exitTimeoutParam.size() == 1,
                    EXIT_TIMEOUT_PARAM_NAME + " should has just 1 record, but current has ", exitTimeoutParam.size());
            exitTimeoutParamList.add(obproxyServerId + "|" + exitTimeoutParam.get(0).getValue());

            // The process lookup goes to the server's host through the agent, not through the
            // proxy connection.
            AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(obproxyServer.getHostId());
            GetProcessInfoResult processInfoByName = agentExecutor.getProcessInfoByName(GetProcessInfoRequest.builder()
                    .processName(OBPROXY_PROCESS_NAME).build());

            List<ProcessInfo> processInfoList = processInfoByName.getProcessInfoList();
            log.info("obproxy process info on host id={} is {}", obproxyServer.getHostId(), processInfoList);
            // Zero processes, or several obproxy processes on one host, are both rejected here, so
            // a single pid can be recorded.
            unExpected(processInfoList.size() == 1, "obproxy process number should be 1.");
            // Records the pid as "id|pid". For example, server 12 with pid 3456 becomes "12|3456".
            obproxyPidInfoList.add(obproxyServerId + "|" + processInfoList.get(0).getPid());
        }

        // Written under its own context key so that later steps can read the pid list.
        context.putList(OBPROXY_PID_INFO_LIST, obproxyPidInfoList);
        log.info("The obproxies process info is: {}", obproxyPidInfoList);

        context.putList(OBPROXY_HOT_UPGRADE_ROLLBACK_TIMEOUT_INFO_LIST, rollbackTimeoutParamList);
        log.info("{}: {}", ROLLBACK_TIMEOUT_PARAM_NAME, rollbackTimeoutParamList);
        context.putList(OBPROXY_HOT_UPGRADE_EXIT_TIMEOUT_INFO_LIST, exitTimeoutParamList);
        log.info("{}: {}", EXIT_TIMEOUT_PARAM_NAME, exitTimeoutParamList);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        // Rollback only logs and returns the context unchanged.
        log.info("No nothing when rollback.");
        return context;
    }

    @Override
    public void cancel() {}
}
