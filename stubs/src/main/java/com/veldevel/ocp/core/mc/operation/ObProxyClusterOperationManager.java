// Stand-in for the obproxy clusters of one server cluster.
package com.veldevel.ocp.core.mc.operation;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObLinkEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyClusterRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.service.obproxy.ObproxyDaoManager;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;

/**
 * Only the current one answers, from this server's metadata.
 */
@AllArgsConstructor
public class ObProxyClusterOperationManager {

    private final Long ocpClusterId;

    public List<ObproxyClusterEntity> listRelatedObProxyCluster(String obClusterName, Long obClusterId) {
        OcpMultiClusterOperationManagers.requireCurrent(ocpClusterId);
        return BeanUtils.getBean(ObproxyClusterRepository.class)
                .findByObClusterNameAndObClusterId(obClusterName, obClusterId);
    }

    public List<ObLinkEntity> listObLinksByObProxyClusterId(Long obproxyClusterId) {
        return new ArrayList<>(getObProxyClusterByObProxyClusterId(obproxyClusterId).getObLinks());
    }

    public ObproxyClusterEntity getObProxyClusterByObProxyClusterId(Long obproxyClusterId) {
        OcpMultiClusterOperationManagers.requireCurrent(ocpClusterId);
        return BeanUtils.getBean(ObproxyDaoManager.class).nullSafeGetCluster(obproxyClusterId);
    }

    public List<ObproxyServerEntity> listAllObproxyServer() {
        OcpMultiClusterOperationManagers.requireCurrent(ocpClusterId);
        return BeanUtils.getBean(ObproxyServerRepository.class).findAll();
    }
}
