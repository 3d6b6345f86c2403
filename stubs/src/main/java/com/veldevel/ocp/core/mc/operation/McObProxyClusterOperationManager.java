// Stand-in for the leader's registry of obproxy clusters.
package com.veldevel.ocp.core.mc.operation;

import com.veldevel.ocp.core.mc.operation.model.McObLink;
import com.veldevel.ocp.core.mc.operation.model.McObProxyCluster;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The obproxy clusters of every server cluster and their links to OB clusters of other server clusters, kept in
 * memory.
 */
public class McObProxyClusterOperationManager {

    private final List<McObProxyCluster> clusters = new ArrayList<>();
    private final List<McObLink> links = new ArrayList<>();

    public synchronized List<McObProxyCluster> listAllMcObProxyClusters() {
        return new ArrayList<>(clusters);
    }

    /**
     * Null when absent.
     */
    public synchronized McObProxyCluster getMcObProxyCluster(Long ocpClusterId, Long obproxyClusterId) {
        return clusters.stream().filter(cluster -> cluster.getOcpClusterId().equals(ocpClusterId)
                && cluster.getObproxyClusterId().equals(obproxyClusterId)).findFirst().orElse(null);
    }

    /**
     * Replaces the record of the same server cluster and obproxy cluster.
     */
    public synchronized void saveMcObProxyCluster(McObProxyCluster mcObProxyCluster) {
        deleteMcObProxyCluster(mcObProxyCluster.getOcpClusterId(), mcObProxyCluster.getObproxyClusterId());
        clusters.add(mcObProxyCluster);
    }

    public synchronized void deleteMcObProxyCluster(Long ocpClusterId, Long obproxyClusterId) {
        clusters.removeIf(cluster -> cluster.getOcpClusterId().equals(ocpClusterId)
                && cluster.getObproxyClusterId().equals(obproxyClusterId));
    }

    public synchronized List<McObLink> listMcObLinks(Long ocpClusterId, Long obproxyClusterId) {
        return links(ofObproxyCluster(ocpClusterId, obproxyClusterId));
    }

    public synchronized List<McObLink> listMcObLinkByObClusterName(String obClusterName) {
        return links(link -> link.getObClusterName().equals(obClusterName));
    }

    /**
     * Null when absent.
     */
    public synchronized McObLink getMcObLink(Long ocpClusterId, Long obproxyClusterId, String obClusterName,
            Long obClusterId) {
        return links(ofObproxyCluster(ocpClusterId, obproxyClusterId).and(link ->
                link.getObClusterName().equals(obClusterName) && link.getObClusterId().equals(obClusterId)))
                .stream().findFirst().orElse(null);
    }

    /**
     * Saving a link already held changes nothing.
     */
    public synchronized void saveMcObLink(McObLink mcObLink) {
        if (!links.contains(mcObLink)) {
            links.add(mcObLink);
        }
    }

    public synchronized void deleteMcObLink(Long ocpClusterId, Long obproxyClusterId) {
        links.removeIf(ofObproxyCluster(ocpClusterId, obproxyClusterId));
    }

    public synchronized void deleteMcObLink(Long ocpClusterId, Long obproxyClusterId, String obClusterName) {
        links.removeIf(ofObproxyCluster(ocpClusterId, obproxyClusterId)
                .and(link -> link.getObClusterName().equals(obClusterName)));
    }

    public synchronized void deleteMcObLink(String obClusterName, Long obClusterId) {
        links.removeIf(link -> link.getObClusterName().equals(obClusterName)
                && link.getObClusterId().equals(obClusterId));
    }

    private static Predicate<McObLink> ofObproxyCluster(Long ocpClusterId, Long obproxyClusterId) {
        return link -> link.getOcpClusterId().equals(ocpClusterId)
                && link.getObproxyClusterId().equals(obproxyClusterId);
    }

    private List<McObLink> links(Predicate<McObLink> filter) {
        return links.stream().filter(filter).collect(Collectors.toList());
    }
}
