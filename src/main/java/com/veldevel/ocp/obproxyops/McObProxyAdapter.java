package com.veldevel.ocp.obproxyops;

import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.obproxyops.param.ObLinkParam;

import java.util.List;

/**
 * Obproxy clusters and OB links as the multi-cluster registry shares them with other server clusters.
 */
public interface McObProxyAdapter {

    List<ObproxyCluster> listAllRemoteMcObProxyCluster();

    void attachCurrentOcpCluster(List<ObproxyCluster> obproxyClusters);

    /**
     * The parameter order differs from the overload below. Only the argument types pick between
     * (Long, String) and (String, Long), so swapping them calls the other method.
     */
    void deleteMcObLink(Long obProxyClusterId, String obClusterName);

    void deleteMcObLink(String obClusterName, Long obClusterId);

    void attachOcpClusterInfo(ObproxyCluster obproxyCluster);

    void attachMcObLinks(ObproxyCluster obproxyCluster, boolean withConnections);

    /**
     * Splits the links into those of OB clusters of this server cluster and the remote ones.
     */
    Pair<List<ObLinkParam>, List<ObLinkParam>> splitObLinkParm(List<ObLinkParam> obLinkParams);

    void saveMcObLinks(Long obproxyClusterId, List<ObLinkParam> remoteObLinks);
}
