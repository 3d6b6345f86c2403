package com.veldevel.ocp.obproxyops.model;

import com.veldevel.ocp.core.common.OcpClusterView;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An OB cluster a running obproxy links, as its rslist JSON file lists it
 * ({@code [{"clusterName": "c1", "obClusterId": 1, "rootServers": [{"address": "10.0.0.1:2882", "sql_port": 2881}]}]});
 * clusterId is the cluster's row id here, null for a cluster not managed here.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObproxyLinkedObCluster {

    private String clusterName;
    /**
     * The OB-side id read from the file. This server's row id is clusterId.
     */
    private Long obClusterId;
    private Long clusterId;
    /**
     * Parsed from the rootServers array of the file entry.
     */
    private List<ObproxyLinkedObServer> rootServers;
    private boolean inOcp;
    private boolean inObproxyCluster;
    private OcpClusterView ocpClusterView;
}
