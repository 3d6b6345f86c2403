package com.veldevel.ocp.obproxyops.lb;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.model.obproxy.LBInstance;
import com.veldevel.ocp.core.model.obproxy.ObproxyAddressAndPortWrapper;
import com.veldevel.ocp.obproxyops.lb.param.LBInstanceConfigParam;

import java.util.List;
import java.util.Map;

/**
 * Load-balancer instances in front of obproxy clusters and the servers in their pools.
 */
public interface ObproxyLbService {

    /**
     * Adds the server to the pool, or to every pool of its cluster when the pool id is null.
     */
    void addObproxyToResourcePool(Long resourcePoolId, Long serverId);

    void removeObproxyFromResourcePool(Long resourcePoolId, Long serverId);

    LBInstance addLBInstance(ObproxyClusterEntity obproxyCluster, LBInstanceConfigParam param);

    void updateObproxyResourceWithoutChangingObproxyLBStatus(ObproxyServerEntity serverEntity, String weight);

    void deleteLBInstance(Long id, boolean skipException);

    void deleteAllLBInstanceOfCluster(Long clusterId, boolean skipException);

    void deleteAllLBInstanceMetaOfCluster(Long clusterId);

    /**
     * config is a raw Map, as in LBInstanceConfigParam, so its keys are not checked here.
     */
    List<ObproxyAddressAndPortWrapper> findRealServerListOfLbInstance(Long lbServiceId, Long obproxyClusterId,
            Map config);

    /**
     * Takes one param per instance to record for the cluster and returns a list of ids.
     */
    List<Long> addLBInstanceMetaOfCluster(Long obproxyClusterId, List<LBInstanceConfigParam> lbInstanceConfigParamList);
}
