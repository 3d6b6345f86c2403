package com.veldevel.ocp.core.mc.operation.model;

import lombok.Data;

/**
 * An obproxy cluster of one server cluster, in the multi-cluster registry.
 */
@Data
public class McObProxyCluster {

    /**
     * obproxyClusterId alone is not enough across server clusters; McObproxyClusterKey pairs it
     * with ocpClusterId.
     */
    private Long obproxyClusterId;
    private Long ocpClusterId;
    private String name;
}
