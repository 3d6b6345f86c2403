package com.veldevel.ocp.obproxyops;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.obproxy.CheckObLinkResult;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;

import java.util.List;

/**
 * Operations on obproxy processes and their links to OB clusters.
 */
public interface ObproxyOperationManager {

    /**
     * Checks the proxyro password against each OB cluster.
     */
    CheckObLinkResult<ClusterInfo> checkProxyroConnection(String password, List<ObClusterEntity> clusters);
}
