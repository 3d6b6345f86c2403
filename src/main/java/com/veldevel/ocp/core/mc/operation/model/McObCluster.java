package com.veldevel.ocp.core.mc.operation.model;

import lombok.Data;

/**
 * An OB cluster in the multi-cluster registry; ocpObClusterId is its row id in the owning server cluster.
 */
@Data
public class McObCluster {

    private Long ocpClusterId;
    private Long ocpObClusterId;
    private String obClusterName;
    /**
     * The OB cluster's own id. ocpObClusterId is the row id that the owning server cluster gives
     * it.
     */
    private Long obClusterId;
    private String obVersion;
    private String type;
}
