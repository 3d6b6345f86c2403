package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.service.compute.HostDaoManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Creates clients of the agents on the managed hosts.
 */
@Component
public class RemoteExecutorFactory {

    @Autowired
    private HostDaoManager hostDaoManager;

    /**
     * A new client of the agent at the host's inner IP address on every call; a host without a
     * record raises NotFoundException.
     */
    public AgentExecutor createAgentExecutor(Long hostId) {
        // Uses the inner IP, so this server must reach the agent over the hosts' internal network.
        return new AgentExecutor(hostDaoManager.findHostEntity(hostId).getInnerIpAddress());
    }
}
