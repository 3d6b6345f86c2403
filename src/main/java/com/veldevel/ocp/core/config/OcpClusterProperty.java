package com.veldevel.ocp.core.config;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Settings of the server cluster this node belongs to.
 */
@Getter
@Component
public class OcpClusterProperty {

    /**
     * Whether this server shares obproxy and OB clusters with other server clusters; off by default.
     */
    @Value("${ocp.multi-cluster.enabled:false}")
    private boolean multiClusterModeEnabled;
}
