// Stand-in for the multi-cluster view of OB servers.
package com.veldevel.ocp.core.mc;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObServerRepository;

import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This server is the whole deployment, so OB servers are those of its own metadata.
 */
@Component
public class McObClusterAdapter {

    @Autowired
    private ObServerRepository obServerRepository;

    /**
     * The OB server at that address, when it belongs to the OB cluster of that name and id.
     */
    public Optional<ObServerEntity> getObServerEntity(String clusterName, Long obClusterId, String ip,
            Integer sqlPort) {
        return obServerRepository.findByIpAndSqlPort(ip, sqlPort)
                .filter(server -> server.getCluster().getName().equals(clusterName)
                        && Objects.equals(server.getCluster().getObClusterId(), obClusterId));
    }
}
