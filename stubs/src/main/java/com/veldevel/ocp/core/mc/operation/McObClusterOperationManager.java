// Stand-in for the leader's registry of OB clusters.
package com.veldevel.ocp.core.mc.operation;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.core.util.BeanUtils;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * This server is the whole deployment, so the registry holds the OB clusters of its own metadata, owned by the
 * current server cluster.
 */
public class McObClusterOperationManager {

    public List<McObCluster> listAllObClusters() {
        Long ocpClusterId = OcpMultiClusterOperationManagers.currentOcpClusterId();
        return BeanUtils.getBean(ObClusterRepository.class).findAll().stream().map(entity -> {
            McObCluster cluster = new McObCluster();
            cluster.setOcpClusterId(ocpClusterId);
            cluster.setOcpObClusterId(entity.getId());
            cluster.setObClusterName(entity.getName());
            cluster.setObClusterId(entity.getObClusterId());
            cluster.setObVersion(entity.getObVersion());
            cluster.setType(entity.getType());
            return cluster;
        }).collect(Collectors.toList());
    }

    public List<McObCluster> getAllMcObClustersByName(String obClusterName) {
        return listAllObClusters().stream().filter(cluster -> cluster.getObClusterName().equals(obClusterName))
                .collect(Collectors.toList());
    }

    /**
     * The first cluster of that name that is not a standby.
     */
    public McObCluster getPrimaryMcObClusterByName(String obClusterName) {
        return find(obClusterName, cluster -> !"STANDBY".equals(cluster.getType()));
    }

    public McObCluster getMcObClusterByNameAndObClusterId(String obClusterName, Long obClusterId) {
        return find(obClusterName, cluster -> cluster.getObClusterId().equals(obClusterId));
    }

    private McObCluster find(String obClusterName, Predicate<McObCluster> filter) {
        return getAllMcObClustersByName(obClusterName).stream().filter(filter).findFirst()
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "mcObCluster", obClusterName));
    }
}
