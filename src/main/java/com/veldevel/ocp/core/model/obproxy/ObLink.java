package com.veldevel.ocp.core.model.obproxy;

import com.veldevel.ocp.core.common.OcpClusterView;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A link from an obproxy cluster to an OB cluster; the status stays UNAVAILABLE until it is read.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObLink {

    private String clusterName;
    private Long obClusterId;
    private Long clusterId;
    private OcpClusterView ocpClusterView;
    private String username;
    private String clusterType;
    @Builder.Default
    private ObClusterStatus status = ObClusterStatus.UNAVAILABLE;
    private String version;
    private double connections;
}
