/*
 * Service contract for obproxy clusters and servers: lookups, status changes, deletion of links to
 * OB clusters, config URL building, and removal of servers or whole clusters.
 */
package com.veldevel.ocp.obproxyops;

import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.constant.operation.OperateStatus;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.ha.maz.model.OcpAzone;

import java.util.List;
import java.util.Optional;

/**
 * Obproxy clusters and servers: their metadata, status and links to OB clusters.
 */
public interface ObproxyService {

    List<ObproxyCluster> listObproxyClustersWithoutObConnections(String obClusterName, Long obClusterId);

    /**
     * Sets both statuses only if the server still has the former ones.
     */
    void updateObproxyServerStatusAndOperateStatus(Long serverId, ObproxyServerStatus status,
            ObproxyServerStatus formerStatus, OperateStatus operateStatus, OperateStatus formerOperateStatus);

    /**
     * Takes no former statuses, unlike the overload above.
     */
    void updateObproxyServerStatusAndOperateStatus(Long serverId, ObproxyServerStatus status,
            OperateStatus operateStatus);

    ObproxyServerEntity nullSafeGetServer(Long serverId);

    ObproxyServerEntity nullSafeGetServerForUpdate(Long serverId);

    ObproxyClusterEntity nullSafeGetCluster(Long clusterId);

    ObproxyCluster getObproxyCluster(Long clusterId);

    /**
     * The three deleteObLinks/deleteObLink overloads select links by an obproxy cluster, by an OB
     * cluster name with ids, or by an OB cluster name alone.
     */
    void deleteObLinks(Long clusterId, String obClusterName, List<Long> obClusterIds);

    void deleteObLinks(Long obproxyClusterId, String obClusterName);

    void deleteObLink(String obClusterName, Long obClusterId);

    /**
     * The zone parameter has the same type that OcpMultiAzoneService.getConfigAddress takes, and
     * that method returns one address for every zone.
     */
    String getObproxyConfigUrl(ObproxyClusterEntity entity, Optional<OcpAzone> azone);

    /**
     * The flag decides whether the obproxy cluster is also deleted; the cluster entity is
     * returned.
     */
    ObproxyClusterEntity removeServerFromCluster(List<Long> serverIds, boolean needDeleteObproxyCluster);

    void deleteObproxyCluster(Long obproxyClusterId);
}
