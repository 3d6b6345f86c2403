/*
 * Counts the processes matching "obproxy" on a host through the host's agent and fails the
 * takeover precheck unless there is exactly one. The count is always stored on the shared
 * ObproxyHostPrecheckInfo. A mismatch also adds a WRONG_PROXY_PROCESS_COUNT error and clears the
 * passed flag, so the count is visible whatever the outcome.
 */
package com.veldevel.ocp.obproxyops.internal.takeover;

import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.process.ProcessInfo;
import com.veldevel.ocp.executor.model.process.request.GetProcessInfoRequest;
import com.veldevel.ocp.obproxyops.model.ObproxyHostPrecheckInfo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;

@Builder
@AllArgsConstructor
public class ObproxyProcessCountChecker implements ObproxyChecker {

    /**
     * Passed to the agent as a process name filter; which processes it matches is decided by the
     * agent.
     */
    private static final String OBPROXY_PROCESS_KEYWORD = "obproxy";
    private HostEntity host;

    @Override
    public boolean check(ObproxyHostPrecheckInfo info) {
        Integer processCount = getProcessCount();
        info.setObproxyCount(processCount);
        // the precheck passes only with exactly one obproxy process
        if (processCount != 1) {
            info.getErrorMessages().add(ObproxyHostPrecheckInfo.ErrorMessage.builder()
                    .message(ObproxyHostPrecheckInfo.FailedCause.WRONG_PROXY_PROCESS_COUNT.getMessage(processCount))
                    .failedCause(ObproxyHostPrecheckInfo.FailedCause.WRONG_PROXY_PROCESS_COUNT)
                    .build());
            info.setPassed(false);
        }
        // Zero processes and more than one both fail; for example, a count of 2 yields false and
        // one error entry.
        return processCount == 1;
    }

    private Integer getProcessCount() {
        RemoteExecutorFactory remoteExecutorFactory = BeanUtils.getBean(RemoteExecutorFactory.class);
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(host.getId());

        List<ProcessInfo> processInfoList = agentExecutor
                .getProcessInfoByName(GetProcessInfoRequest.builder().processName(OBPROXY_PROCESS_KEYWORD)
                        .build())
                .getProcessInfoList();
        // A null list from the agent is read as no processes, so it fails with a count of 0.
        return processInfoList == null ? 0 : processInfoList.size();
    }

}
