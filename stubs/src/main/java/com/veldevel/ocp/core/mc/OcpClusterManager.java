// Stand-in for the multi-cluster leader's cluster directory.
package com.veldevel.ocp.core.mc;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;

import java.util.ArrayList;
import java.util.List;

import lombok.Setter;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The server clusters of the deployment and the one this server belongs to, read from the ocp.multi-cluster.*
 * settings. A bean only in multi-cluster mode.
 */
@Setter
@Component
@ConditionalOnProperty(name = "ocp.multi-cluster.enabled", havingValue = "true")
@ConfigurationProperties(prefix = "ocp.multi-cluster")
public class OcpClusterManager {

    private List<OcpCluster> clusters = new ArrayList<>();
    private Long currentClusterId;

    public List<OcpCluster> getAllOcpClusters() {
        return new ArrayList<>(clusters);
    }

    public OcpCluster getCurrentOcpCluster() {
        return getOcpCluster(currentClusterId);
    }

    public Long getCurrentOcpClusterId() {
        return currentClusterId;
    }

    public OcpCluster getOcpCluster(Long id) {
        return clusters.stream().filter(cluster -> cluster.getId().equals(id)).findFirst()
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "ocpCluster", id));
    }
}
