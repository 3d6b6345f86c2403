package com.veldevel.ocp.core.constant.compute;

/**
 * Kind of service reserved on a host.
 */
public enum HostServiceType {

    /**
     * Its name is the exporter name HostAgentService sends to agents.
     */
    OB_PROXY
}
