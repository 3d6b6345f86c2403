package com.veldevel.ocp.compute.agent;

import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.constant.compute.HostServiceType;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Tells a host's agent which service exporters to collect metrics from; the exporter is named by
 * the service type (e.g. "OB_PROXY").
 */
@Slf4j
@Service
public class HostAgentService {

    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;

    /**
     * The agent receives the constant's name, so renaming a HostServiceType constant changes what
     * the agent is asked to register.
     */
    public void registerExporter(Long hostId, HostServiceType type) {
        log.info("Register {} exporter on host {}", type, hostId);
        remoteExecutorFactory.createAgentExecutor(hostId).registerExporter(type.name());
    }

    public void offlineExporter(Long hostId, HostServiceType type) {
        log.info("Offline {} exporter on host {}", type, hostId);
        remoteExecutorFactory.createAgentExecutor(hostId).offlineExporter(type.name());
    }
}
