/*
 * Gives obproxy and OB cluster views that span several OCP clusters. Per-cluster data comes from
 * the ObProxyClusterOperationManager or ObClusterOperationManager of the OCP cluster that owns it.
 * Shared McObLink, McObCluster and McObProxyCluster records come from Mc operation managers:
 * writes and some reads go to the leader, other reads to the prefer-leader instance. Entities are
 * mapped to models tagged with an OcpClusterView. Link params are split into local and remote, and
 * remote links are saved as McObLink records. Those records are later merged back into an obproxy
 * cluster's link list, optionally with session counts from the metric service.
 */
package com.veldevel.ocp.obproxyops.internal.util;

import com.google.common.collect.Lists;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.common.OcpClusterView;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.mc.operation.McObClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.McObProxyClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.ObClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.ObProxyClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.mc.operation.model.McObLink;
import com.veldevel.ocp.core.mc.operation.model.McObProxyCluster;
import com.veldevel.ocp.core.mc.operation.model.McObproxyClusterKey;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObLinkEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.model.obproxy.ObLink;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.monitor.model.MetricValues;
import com.veldevel.ocp.monitor.param.MetricQueryParams;
import com.veldevel.ocp.monitor.param.OcpPrometheusLabel;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.obops.cluster.util.ClusterMapper;
import com.veldevel.ocp.obproxyops.McObProxyAdapter;
import com.veldevel.ocp.obproxyops.param.ObLinkParam;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.obproxy.ObproxyOperationHelper;
import com.veldevel.ocp.service.task.util.Beans;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class McObProxyAdapterImpl implements McObProxyAdapter {

    /**
     * Looks up obproxy clusters related to the OB cluster by name and id, using the manager of the
     * OB cluster's own OCP cluster. Each result is tagged with that same OcpClusterView, since all
     * of them come from that OCP cluster.
     */
    public List<ObproxyCluster> getRelatedObProxyCluster(ClusterInfo obCluster) {
        OcpClusterView ocpCluster = obCluster.getOcpCluster();
        ObProxyClusterOperationManager operationManager = OcpMultiClusterOperationManagers
                .getObProxyClusterOperationManager(ocpCluster.getId());
        List<ObproxyClusterEntity> obproxyClusterList = operationManager.listRelatedObProxyCluster(
                obCluster.getName(), obCluster.getObClusterId());
        return obproxyClusterList.stream().map(cluster -> mapToModel(cluster, ocpCluster))
                .collect(Collectors.toList());
    }

    /**
     * Collects the OB clusters named by the obproxy's links, searching every OCP cluster. Links
     * are read from the obproxy's own OCP cluster. Each distinct name is then resolved through the
     * leader Mc manager, and each match is loaded from the OCP cluster that owns it. A match whose
     * entity is missing throws NotFoundException and aborts the whole call; no partial list is
     * returned.
     */
    public List<ClusterInfo> getRelatedObCluster(ObproxyCluster obproxy) {
        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        OcpClusterView ocpClusterView = obproxy.getOcpCluster();
        ObProxyClusterOperationManager operationManager = OcpMultiClusterOperationManagers
                .getObProxyClusterOperationManager(ocpClusterView.getId());
        List<ObLinkEntity> obLinkList = operationManager.listObLinksByObProxyClusterId(obproxy.getId());

        McObClusterOperationManager mcObClusterOperationManager = OcpMultiClusterOperationManagers
                .getLeaderMcObClusterOperationManager();

        // Distinct only stops a name linked several times from being queried more than once. One
        // name can still yield several McObCluster entries, for example a same-named cluster in
        // each of two OCP clusters, and all of them are kept.
        List<String> clusterNameList = obLinkList.stream().map(ObLinkEntity::getObClusterName).distinct()
                .collect(Collectors.toList());

        List<McObCluster> relatedObClusterList = Lists.newArrayList();
        for (String clusterName : clusterNameList) {
            relatedObClusterList.addAll(mcObClusterOperationManager.getAllMcObClustersByName(clusterName));
        }

        List<ClusterInfo> obClusterList = Lists.newArrayList();
        for (McObCluster obCluster : relatedObClusterList) {
            // Every match is resolved against its own OCP cluster rather than the obproxy's,
            // because same-named clusters may live in different OCP clusters.
            OcpCluster ocpCluster = ocpClusterManager.getOcpCluster(obCluster.getOcpClusterId());
            ObClusterOperationManager obClusterOperationManager = OcpMultiClusterOperationManagers
                    .getObClusterOperationManager(ocpCluster);
            ObClusterEntity clusterEntity = obClusterOperationManager.getObClusterEntity(obCluster.getOcpObClusterId())
                    .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, ObClusterEntity.class,
                            obCluster.getOcpObClusterId()));
            obClusterList.add(mapToModel(clusterEntity, OcpClusterView.of(ocpCluster)));
        }
        return obClusterList;
    }

    @Override
    public List<ObproxyCluster> listAllRemoteMcObProxyCluster() {
        OcpClusterManager ocpClusterManager = Beans.ocpClusterManager();

        McObProxyClusterOperationManager mcObProxyClusterOperationManager =
                OcpMultiClusterOperationManagers.getMcObProxyClusterOperationManagerPreferLeader();
        List<McObProxyCluster> mcObProxyClusters = mcObProxyClusterOperationManager.listAllMcObProxyClusters();

        Long currentOcpClusterId = ocpClusterManager.getCurrentOcpClusterId();
        // Keyed by OCP cluster id so each remote obproxy can find its view without a lookup per
        // cluster. Collectors.toMap throws on duplicate keys, so ids must be unique.
        Map<Long, OcpClusterView> allOcpClusters = ocpClusterManager.getAllOcpClusters().stream()
                .collect(Collectors.toMap(OcpCluster::getId, OcpClusterView::of));

        // Drops entries owned by the current OCP cluster; only remote ones are wanted here.
        mcObProxyClusters = mcObProxyClusters.stream()
                .filter(cluster -> !cluster.getOcpClusterId().equals(currentOcpClusterId))
                .collect(Collectors.toList());

        return mcObProxyClusters.stream()
                .map(cluster -> mapToObProxyCluster(cluster, allOcpClusters))
                .collect(Collectors.toList());
    }

    /**
     * Fetches one entity per key from the key's OCP cluster, keeping the key order. There is no
     * try/catch, so any failed lookup ends the whole call.
     */
    public List<ObproxyClusterEntity> listRemoteMcObProxyCluster(List<McObproxyClusterKey> obProxyClusterKeyList) {
        List<ObproxyClusterEntity> obproxyClusterEntityList = new ArrayList<>();
        obProxyClusterKeyList.forEach((key) -> {
            ObProxyClusterOperationManager obProxyClusterOperationManager =
                        OcpMultiClusterOperationManagers.getObProxyClusterOperationManager(key.getOcpClusterId());
            ObproxyClusterEntity obproxyCluster = obProxyClusterOperationManager
                    .getObProxyClusterByObProxyClusterId(key.getObproxyClusterId());
            obproxyClusterEntityList.add(obproxyCluster);
        });
        return obproxyClusterEntityList;
    }

    @Override
    public void attachCurrentOcpCluster(List<ObproxyCluster> obproxyClusters) {
        OcpClusterManager ocpClusterManager = Beans.ocpClusterManager();
        OcpClusterView ocpClusterView = OcpClusterView.of(ocpClusterManager.getCurrentOcpCluster());
        obproxyClusters.forEach(cluster -> cluster.setOcpCluster(ocpClusterView));
    }

    @Override
    public void deleteMcObLink(Long obProxyClusterId, String obClusterName) {
        OcpClusterManager ocpClusterManager = Beans.ocpClusterManager();
        Long currentOcpClusterId = ocpClusterManager.getCurrentOcpClusterId();

        McObProxyClusterOperationManager mcObProxyClusterOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObProxyClusterOperationManager();
        mcObProxyClusterOperationManager.deleteMcObLink(currentOcpClusterId, obProxyClusterId, obClusterName);
    }

    @Override
    public void deleteMcObLink(String obClusterName, Long obClusterId) {
        McObProxyClusterOperationManager mcObProxyClusterOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObProxyClusterOperationManager();
        mcObProxyClusterOperationManager.deleteMcObLink(obClusterName, obClusterId);
    }

    @Override
    public void attachOcpClusterInfo(ObproxyCluster obproxyCluster) {
        OcpClusterManager ocpClusterManager = Beans.ocpClusterManager();
        OcpCluster currentOcpCluster = ocpClusterManager.getCurrentOcpCluster();
        obproxyCluster.setOcpCluster(OcpClusterView.of(currentOcpCluster));
    }

    @Override
    public void attachMcObLinks(ObproxyCluster obproxyCluster, boolean withConnections) {
        String minVersion = obproxyCluster.getMinVersion();
        OcpClusterManager ocpClusterManager = Beans.ocpClusterManager();
        List<ObLink> currentObLinks = obproxyCluster.getObLinks();
        OcpClusterView currentOcpCluster = OcpClusterView.of(ocpClusterManager.getCurrentOcpCluster());
        if (CollectionUtils.isNotEmpty(currentObLinks)) {
            currentObLinks.forEach((obLink) -> obLink.setOcpClusterView(currentOcpCluster));
        } else {
            // This new list matters only if remote links are appended. On the early return below
            // it is dropped, so a null getObLinks stays null.
            currentObLinks = new ArrayList<>();
        }
        if (StringUtils.isEmpty(minVersion) || ObSdkUtils.versionBefore(minVersion, "4.3.1.0")) {
            return;
        }

        McObProxyClusterOperationManager mcObProxyClusterOperationManager =
                OcpMultiClusterOperationManagers.getMcObProxyClusterOperationManagerPreferLeader();

        McObClusterOperationManager mcObClusterOperationManager =
                OcpMultiClusterOperationManagers.getMcObClusterOperationManagerPreferLeader();
        // Only links recorded for the current OCP cluster and this obproxy id are listed.
        List<McObLink> mcObLinks =
                mcObProxyClusterOperationManager.listMcObLinks(currentOcpCluster.getId(), obproxyCluster.getId());

        Map<Long, OcpClusterView> ocpClusterMap = ocpClusterManager.getAllOcpClusters().stream()
                .collect(Collectors.toMap(OcpCluster::getId, OcpClusterView::of));

        List<ObLink> remoteMcObLinks = mcObLinks.stream().map((mcObLink) -> {
                // The owning OCP cluster and OB cluster id come from the primary McObCluster of
                // that name. If that OCP cluster is missing from ocpClusterMap, the link's view is
                // null.
                McObCluster mcObCluster = mcObClusterOperationManager
                        .getPrimaryMcObClusterByName(mcObLink.getObClusterName());
                ObLink obLink = new ObLink();
                obLink.setClusterName(mcObLink.getObClusterName());
                obLink.setObClusterId(mcObLink.getObClusterId());
                obLink.setClusterId(mcObCluster.getOcpObClusterId());
                obLink.setOcpClusterView(ocpClusterMap.get(mcObCluster.getOcpClusterId()));
                obLink.setUsername("proxyro");
                obLink.setClusterType(mcObCluster.getType());
                obLink.setVersion(mcObCluster.getObVersion());
                // A failed status lookup returns null and leaves the status unset, so one
                // unreachable cluster does not break the whole link list.
                ObClusterStatus clusterStatus = tryGetObClusterStatus(mcObCluster);
                if (clusterStatus != null) {
                    obLink.setStatus(clusterStatus);
                }
                attachConnections(obproxyCluster, obLink, withConnections);
                return obLink;
            }).collect(Collectors.toList());

        // Remote links are appended after the local ones, which keep their order.
        currentObLinks.addAll(remoteMcObLinks);
        obproxyCluster.setObLinks(currentObLinks);
    }

    @Override
    public Pair<List<ObLinkParam>, List<ObLinkParam>> splitObLinkParm(List<ObLinkParam> obLinkParams) {

        McObClusterOperationManager mcObClusterOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObClusterOperationManager();
        Long currentOcpClusterId = Beans.ocpClusterManager().getCurrentOcpClusterId();
        List<McObCluster> allMcObClusters = mcObClusterOperationManager.listAllObClusters();
        Map<String, List<McObCluster>> mcObClusterMap = allMcObClusters.stream()
            .collect(Collectors.groupingBy(McObCluster::getObClusterName));
        List<ObLinkParam> remoteObLinks = new ArrayList<>();
        obLinkParams.forEach(obLink -> {
            // An OB cluster absent from the registry stays local; only the first entry of a
            // same-named group is checked for version and owning OCP cluster.
            List<McObCluster> sameNameMcObClusters = mcObClusterMap.get(obLink.getClusterName());
            if (sameNameMcObClusters == null) {
                return;
            }
            McObCluster mcObCluster = sameNameMcObClusters.get(0);
            if (ObSdkUtils.versionAfter(mcObCluster.getObVersion(), "4.2.0.0")
                && !currentOcpClusterId.equals(mcObCluster.getOcpClusterId())) {
                remoteObLinks.add(obLink);
            }
        });
        // Local is the complement found by List.contains, so it relies on ObLinkParam equality. A
        // param equal to a remote one is also left out of the local list. Input order is kept in
        // both lists.
        List<ObLinkParam> localObLinks =
                obLinkParams.stream().filter(link -> !remoteObLinks.contains(link)).collect(Collectors.toList());
        return Pair.of(localObLinks, remoteObLinks);
    }

    @Override
    public void saveMcObLinks(Long obproxyClusterId, List<ObLinkParam> remoteObLinks) {
        Long currentOcpClusterId = Beans.ocpClusterManager().getCurrentOcpClusterId();
        McObproxyClusterKey mcObProxyClusterKey = McObproxyClusterKey.of(currentOcpClusterId, obproxyClusterId);
        batchSaveMcObLink(Collections.singletonList(mcObProxyClusterKey), remoteObLinks);
    }

    /**
     * Saves one McObLink for every pairing of key and link through the leader manager. For
     * example, 2 keys with 3 links give 6 saveMcObLink calls. A failure part way through leaves
     * the earlier saves in place.
     */
    public void batchSaveMcObLink(List<McObproxyClusterKey> mcObproxyClusterKeyList, List<ObLinkParam> obLinks) {
        log.info("Batch save mc ob links, obproxy cluster keys: {}, ob links:{}", mcObproxyClusterKeyList, obLinks);

        McObProxyClusterOperationManager mcObProxyClusterOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObProxyClusterOperationManager();

        McObClusterOperationManager mcObClusterOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObClusterOperationManager();

        mcObproxyClusterKeyList.forEach(key -> obLinks.forEach(obLink -> {
            McObLink mcObLink = new McObLink();
            mcObLink.setObproxyClusterId(key.getObproxyClusterId());
            mcObLink.setOcpClusterId(key.getOcpClusterId());
            mcObLink.setObClusterName(obLink.getClusterName());
            if (obLink.getObClusterId() != null) {
                mcObLink.setObClusterId(obLink.getObClusterId());
            } else {
                McObCluster mcObCluster = mcObClusterOperationManager
                        .getPrimaryMcObClusterByName(mcObLink.getObClusterName());
                mcObLink.setObClusterId(mcObCluster.getObClusterId());
            }
            mcObProxyClusterOperationManager.saveMcObLink(mcObLink);
        }));
        log.info("Batch save mc ob links success");
    }

    /**
     * Reads the status from the OB cluster's owning OCP cluster. Catching Throwable turns any
     * failure, errors included, into a null that callers treat as unknown.
     */
    private ObClusterStatus tryGetObClusterStatus(McObCluster mcObCluster) {
        try {
            ObClusterOperationManager obClusterOperationManager =
                    OcpMultiClusterOperationManagers.getObClusterOperationManager(mcObCluster.getOcpClusterId());
            return obClusterOperationManager.getObClusterStatus(mcObCluster.getObClusterName(),
                    mcObCluster.getObClusterId());
        } catch (Throwable th) {
            log.warn("Failed to get remote ob cluster entity", th);
            return null;
        }
    }

    /**
     * Fetches the full entity from the owning OCP cluster. On an exception it returns a stub with
     * only id, name and OCP cluster view set. The view is null if that OCP cluster id is missing
     * from allOcpClusters.
     */
    private ObproxyCluster mapToObProxyCluster(McObProxyCluster mcObProxyCluster,
            Map<Long, OcpClusterView> allOcpClusters) {
        Long ocpClusterId = mcObProxyCluster.getOcpClusterId();
        try {
            ObProxyClusterOperationManager obProxyClusterOperationManager =
                    OcpMultiClusterOperationManagers.getObProxyClusterOperationManager(ocpClusterId);
            ObproxyClusterEntity remoteCluster = obProxyClusterOperationManager
                    .getObProxyClusterByObProxyClusterId(mcObProxyCluster.getObproxyClusterId());
            return mapToModel(remoteCluster, allOcpClusters.get(ocpClusterId));
        } catch (Exception ex) {
            log.warn("Get remote obproxy cluster failed.", ex);
            ObproxyCluster obproxyCluster = new ObproxyCluster();
            obproxyCluster.setId(mcObProxyCluster.getObproxyClusterId());
            obproxyCluster.setName(mcObProxyCluster.getName());
            obproxyCluster.setOcpCluster(allOcpClusters.get(ocpClusterId));
            return obproxyCluster;
        }
    }

    /**
     * Builds the model with ObproxyMapper and copies the VPC id and name. clusterEntity.getVpc()
     * must therefore be non-null. Status and versions are then filled in from the entity through
     * ObproxyOperationHelper.
     */
    private static ObproxyCluster mapToModel(ObproxyClusterEntity clusterEntity, OcpClusterView ocpCluster) {
        ObproxyCluster obproxyCluster = ObproxyMapper.INSTANCE.entityToObproxyCluster(clusterEntity);
        obproxyCluster.setVpcId(clusterEntity.getVpc().getId());
        obproxyCluster.setVpcName(clusterEntity.getVpc().getName());
        obproxyCluster.setOcpCluster(ocpCluster);

        // attach obproxy cluster status to obproxy cluster model
        ObproxyOperationHelper.attachObProxyClusterStatus(clusterEntity, obproxyCluster);

        // attach obproxy versions to model
        ObproxyOperationHelper.attachObProxyClusterVersions(clusterEntity, obproxyCluster);

        return obproxyCluster;
    }

    /**
     * Same mapping as for obproxy clusters, but for OB clusters through ClusterMapper. The
     * entity's VPC must be non-null.
     */
    private static ClusterInfo mapToModel(ObClusterEntity clusterEntity, OcpClusterView ocpCluster) {
        ClusterInfo clusterInfo = ClusterMapper.INSTANCE.clusterEntityToClusterInfo(clusterEntity);
        clusterInfo.setVpcId(clusterEntity.getVpc().getId());
        clusterInfo.setVpcName(clusterEntity.getVpc().getName());
        clusterInfo.setOcpCluster(ocpCluster);
        return clusterInfo;
    }

    /**
     * Sets the link's connections to the latest current_session_server value for this obproxy
     * cluster and OB cluster over the last ten minutes. The query runs only when both the property
     * flag and the caller's flag are true. Otherwise, or when no rows come back, connections stays
     * 0.0.
     */
    private void attachConnections(ObproxyCluster cluster, ObLink obLink, boolean withObConnections) {
        List<String> metrics = new ArrayList<>();
        metrics.add("current_session_server");

        List<OcpPrometheusLabel> labels = new ArrayList<>();
        labels.add(new OcpPrometheusLabel("obproxy_cluster_id", String.valueOf(cluster.getId())));
        labels.add(new OcpPrometheusLabel("cluster", obLink.getClusterName()));

        // Grouping by both labels keeps rows per obproxy and OB cluster pair rather than merging
        // across clusters.
        List<String> groupByLabels = new ArrayList<>();
        groupByLabels.add("obproxy_cluster_id");
        groupByLabels.add("cluster");

        OffsetDateTime now = OffsetDateTime.now();
        OffsetDateTime tenMinutesAgo = now.minusMinutes(10);
        double connections = 0.0;
        if (Beans.propertyManager().getQueryWithObConnections()
                && withObConnections) {
            MetricQueryParams param = MetricQueryParams.builder()
                    .metrics(metrics)
                    .startTime(tenMinutesAgo)
                    .endTime(now)
                    .interval(1L)
                    .minStep(1L)
                    .prometheusLabels(labels)
                    .groupBy(groupByLabels).build();
            List<MetricValues> result = Beans.metricService().queryMetrics(param);
            if (!result.isEmpty()) {
                // Sorts newest first so that index 0 holds the most recent sample.
                result.sort((r1, r2) -> (int) (r2.getTimestamp() - r1.getTimestamp()));
                // The metric value is cast to Double, so the service must return a Double under
                // this metric name.
                connections = (Double) result.get(0).get("current_session_server");
            }
        }
        obLink.setConnections(connections);
    }

    /**
     * Finds remote obproxy clusters linked to an OB cluster name through prefer-leader McObLink
     * records. Links are grouped by OCP cluster so each OCP cluster's operation manager is
     * resolved once. A lookup that throws is logged with its root cause and skipped. Clusters with
     * a null or empty server list are left out.
     */
    public List<ObproxyClusterEntity> findRemoteObProxyClusterEntities(String obClusterName) {
        McObProxyClusterOperationManager mcObProxyClusterOperationManager =
                OcpMultiClusterOperationManagers.getMcObProxyClusterOperationManagerPreferLeader();
        List<McObLink> mcObLinks = mcObProxyClusterOperationManager.listMcObLinkByObClusterName(obClusterName);
        if (CollectionUtils.isEmpty(mcObLinks)) {
            // Returns an immutable empty list when no links exist, skipping the per-cluster
            // lookups.
            return Collections.emptyList();
        }
        Map<Long, List<McObLink>> mcObLinksByOcpCluster = mcObLinks.stream()
                .collect(Collectors.groupingBy(McObLink::getOcpClusterId));

        List<ObproxyClusterEntity> remoteObproxyClusters = new ArrayList<>();
        for (Map.Entry<Long, List<McObLink>> entry : mcObLinksByOcpCluster.entrySet()) {
            Long ocpClusterId = entry.getKey();
            List<McObLink> links = entry.getValue();
            ObProxyClusterOperationManager obProxyClusterOperationManager =
                    OcpMultiClusterOperationManagers.getObProxyClusterOperationManager(ocpClusterId);
            for (McObLink link : links) {
                ObproxyClusterEntity remoteCluster = null;
                try {
                    remoteCluster = obProxyClusterOperationManager
                            .getObProxyClusterByObProxyClusterId(link.getObproxyClusterId());
                } catch (Exception ex) {
                    log.error(
                            "Failed to get remote obproxy cluster, ocpClusterId={}, obproxyClusterId={}, cause={}",
                            ocpClusterId, link.getObproxyClusterId(), ExceptionUtils.getRootCauseMessage(ex));
                }
                // remoteCluster is null here when the lookup threw, and such links are skipped
                // together with clusters that have no servers.
                if (remoteCluster != null && remoteCluster.getServers() != null
                        && !remoteCluster.getServers().isEmpty()) {
                    remoteObproxyClusters.add(remoteCluster);
                }
            }
        }
        return remoteObproxyClusters;
    }
}
