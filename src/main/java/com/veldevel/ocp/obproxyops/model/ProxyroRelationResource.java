package com.veldevel.ocp.obproxyops.model;

import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * The obproxy clusters and OB clusters that share a proxyro password, reached through their links.
 */
@Data
@Builder
public class ProxyroRelationResource {

    /**
     * Builder.Default keeps both lists non-null when built without them, so the push methods can
     * add right away.
     */
    @Builder.Default
    private List<ObproxyCluster> obproxyClusters = new ArrayList<>();
    @Builder.Default
    private List<ClusterInfo> obClusters = new ArrayList<>();

    public void pushObProxyCluster(ObproxyCluster obproxyCluster) {
        obproxyClusters.add(obproxyCluster);
    }

    public void pushObCluster(ClusterInfo obCluster) {
        obClusters.add(obCluster);
    }
}
