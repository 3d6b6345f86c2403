/*
 * Implements ClusterMapper by copying four fields.
 */
package com.veldevel.ocp.obops.cluster.util;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;

/**
 * Maps the fields both types share; a null entity maps to null.
 */
public class ClusterMapperImpl implements ClusterMapper {

    @Override
    public ClusterInfo clusterEntityToClusterInfo(ObClusterEntity entity) {
        if (entity == null) {
            return null;
        }
        ClusterInfo clusterInfo = new ClusterInfo();
        clusterInfo.setId(entity.getId());
        clusterInfo.setName(entity.getName());
        clusterInfo.setObClusterId(entity.getObClusterId());
        // vpcId, vpcName and ocpCluster are not set here and stay null on the result.
        clusterInfo.setStatus(entity.getStatus());
        return clusterInfo;
    }
}
