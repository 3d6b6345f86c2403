package com.veldevel.ocp.core.mc.operation.model;

import lombok.Data;

/**
 * A link from an obproxy cluster of one server cluster to an OB cluster, in the multi-cluster registry.
 */
@Data
public class McObLink {

    private Long obproxyClusterId;
    private Long ocpClusterId;
    private String obClusterName;
    private Long obClusterId;

    /**
     * The OB cluster as "name:obClusterId".
     */
    public String getObIdentifier() {
        // Same format as ObLinkEntity.getObIdentifier. A null part prints as "null", e.g.
        // "c1:null".
        return obClusterName + ":" + obClusterId;
    }
}
