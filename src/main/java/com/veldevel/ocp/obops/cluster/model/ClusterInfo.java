package com.veldevel.ocp.obops.cluster.model;

import com.veldevel.ocp.core.common.OcpClusterView;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;

import lombok.Data;

/**
 * An OB cluster as the API shows it; ocpCluster is the server cluster that manages it.
 */
@Data
public class ClusterInfo {

    private Long id;
    private String name;
    private Long obClusterId;
    /**
     * ClusterMapperImpl leaves vpcId, vpcName and ocpCluster null.
     */
    private Long vpcId;
    private String vpcName;
    private ObClusterStatus status;
    private OcpClusterView ocpCluster;
}
