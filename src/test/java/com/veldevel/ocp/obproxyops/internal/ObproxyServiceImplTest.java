/*
 * Runs the obproxy cluster service against fixtures built by the support helpers, then checks the
 * results through the service itself, the metric store and direct JPA queries. The tests cover
 * listing and fetching with topology and live connection counts, and updating and locking
 * clusters. They also cover tag filters, removing OB links in each work mode, reacting to a
 * deleted OB cluster, config URL building and metric collection. Health checks are covered with
 * their status transitions and analysis, as are cascading deletion when the last server is removed
 * and the streamed status analysis. Each test creates its own clusters rather than sharing any.
 */
package com.veldevel.ocp.obproxyops.internal;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.entry;
import static org.assertj.core.api.Assertions.tuple;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.iam.ResourceType;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterLockStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;
import com.veldevel.ocp.core.metadb.repo.iam.OrganizationResourceEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObLinkEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterChangeEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxySysUserEntity;
import com.veldevel.ocp.core.metadb.repo.operation.OpsObjectType;
import com.veldevel.ocp.core.metadb.repo.tag.TagEntity;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceAction;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceMappingEntity;
import com.veldevel.ocp.core.model.obproxy.ObLink;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.core.model.obproxy.ObproxyServer;
import com.veldevel.ocp.core.tag.param.ResourceTagRequest;
import com.veldevel.ocp.monitor.MetricService;
import com.veldevel.ocp.monitor.param.MetricQueryParams;
import com.veldevel.ocp.monitor.param.OcpPrometheusLabel;
import com.veldevel.ocp.obops.cluster.event.DeleteClusterEvent;
import com.veldevel.ocp.obproxyops.ObproxyTestSupport;
import com.veldevel.ocp.obproxyops.param.ListObproxyClusterParam;
import com.veldevel.ocp.obproxyops.param.ObProxyStatusAnalyzeParam;
import com.veldevel.ocp.obproxyops.param.UpdateObproxyClusterParam;
import com.veldevel.ocp.odpsdk.enums.ConfigLevel;
import com.veldevel.ocp.odpsdk.model.OdpParameter;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.ObJdbcCredentialProperty;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;
import com.veldevel.ocp.service.obproxy.ObproxyMonitorScheduler;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Pageable;
import org.springframework.http.codec.ServerSentEvent;

/**
 * The cluster service: list, update, lock, tag, OB links, health check, metrics, delete and analysis.
 */
class ObproxyServiceImplTest extends ObproxyTestSupport {

    @Autowired
    private ObproxyServiceImpl obproxyService;

    @Autowired
    private MetricService metricService;

    @Autowired
    private ObproxyMonitorScheduler monitorScheduler;

    /**
     * Used to publish DeleteClusterEvent directly, as if an OB cluster had been deleted through
     * its own service.
     */
    @Autowired
    private ApplicationEventPublisher eventPublisher;

    /**
     * Default config server address; a cluster's config URL is built on it unless the cluster's
     * VPC gives its own server.
     */
    @Value("${ocp.config-server.address}")
    private String configServerAddress;

    /**
     * Two OB clusters, both linked to the obproxy cluster.
     */
    private List<ObClusterEntity> linkTwoObClusters(ObproxyClusterEntity cluster) {
        // Returned in creation order, so callers can pick one by index to drop, keep or retain.
        List<ObClusterEntity> obClusters = List.of(obCluster(null), obCluster(null));
        obClusters.forEach(obCluster -> link(cluster, obCluster));
        return obClusters;
    }

    private ObproxyCluster listed(ListObproxyClusterParam param, long clusterId) {
        // Unpaged, so the cluster is never missed because of paging; it is picked by id out of
        // whatever the filter returned, and the result is null if it is absent.
        return obproxyService.listObproxyClusters(param, Pageable.unpaged()).getContent().stream()
                .filter(c -> c.getId() == clusterId).findFirst().orElse(null);
    }

    @Test
    void listAndGetClusterWithServersLinksAndConnections() {
        ObproxyClusterEntity cluster = cluster(ObproxyWorkMode.CONFIG_URL);
        ObproxyServerEntity server = server(cluster, host(), ObproxyServerStatus.RUNNING);
        server(cluster, host(), ObproxyServerStatus.RUNNING);
        ObClusterEntity obCluster = obCluster(null);
        link(cluster, obCluster);
        // Seven sessions are stored for this cluster and OB cluster pair. The list view is
        // expected to show 0 connections for the link while getObproxyCluster shows 7, so only the
        // single-cluster read fills in live counts.
        metricService.storeMetric("current_session_server", Map.of("obproxy_cluster_id",
                String.valueOf(cluster.getId()), "cluster", obCluster.getName()), 7);

        ListObproxyClusterParam param = new ListObproxyClusterParam();
        param.setName(cluster.getName());
        ObproxyCluster listed = listed(param, cluster.getId());
        assertThat(listed.getClusterStatus()).isEqualTo(ObproxyClusterStatus.RUNNING);
        assertThat(listed.getCreatorName()).isEqualTo("admin");
        // The config URL is the config server address followed by /services?, ending with the
        // cluster name as the ObproxyClusterName parameter.
        assertThat(listed.getConfigUrl()).startsWith(configServerAddress + "/services?")
                .endsWith("ObproxyClusterName=" + cluster.getName());
        assertThat(listed.getObproxies()).extracting(ObproxyServer::getIdcName).containsOnly("idc-a");
        // Both servers sit in the same IDC, so the topology has a single entry with a count of 2.
        assertThat(listed.getTopo()).singleElement().satisfies(idc -> assertThat(idc.getCount()).isEqualTo(2));
        assertThat(listed.getObLinks()).extracting(ObLink::getClusterName, ObLink::getConnections)
                .containsExactly(tuple(obCluster.getName(), 0D));

        ObproxyCluster got = obproxyService.getObproxyCluster(cluster.getId());
        assertThat(got.getObproxies()).extracting(ObproxyServer::getId).contains(server.getId());
        assertThat(got.getObLinks()).singleElement().satisfies(l -> assertThat(l.getConnections()).isEqualTo(7D));

        // A name that matches no cluster gives zero total elements rather than an error.
        param.setName(unique("no-such-odp"));
        assertThat(obproxyService.listObproxyClusters(param, Pageable.unpaged()).getTotalElements()).isZero();
    }

    @Test
    void updateLockUnlockAndTagCluster() {
        // RS_LIST mode is used here; the update, lock and tag paths are expected to work
        // regardless of mode.
        ObproxyClusterEntity cluster = cluster(ObproxyWorkMode.RS_LIST);
        UpdateObproxyClusterParam update = new UpdateObproxyClusterParam();
        update.setAddress("odp.example.internal");
        update.setPort(3306);
        // The update returns the changed cluster and also stores it, which the reload through
        // nullSafeGetCluster confirms.
        assertThat(obproxyService.updateObproxyCluster(cluster.getId(), update).getPort()).isEqualTo(3306);
        assertThat(obproxyService.nullSafeGetCluster(cluster.getId()).getAddress()).isEqualTo("odp.example.internal");

        obproxyService.lockObproxyCluster(cluster.getId());
        assertThat(obproxyService.nullSafeGetCluster(cluster.getId()).getStatus())
                .isEqualTo(ObproxyClusterLockStatus.LOCK);
        // Locking a cluster that is already locked is rejected with IllegalArgumentException
        // instead of being ignored.
        assertThatThrownBy(() -> obproxyService.lockObproxyCluster(cluster.getId()))
                .isInstanceOf(IllegalArgumentException.class);
        obproxyService.unlockObproxyCluster(cluster.getId());
        assertThat(obproxyService.nullSafeGetCluster(cluster.getId()).getStatus())
                .isEqualTo(ObproxyClusterLockStatus.UNLOCK);

        TagEntity tag = new TagEntity();
        tag.setKey("env");
        tag.setValue(unique("prod"));
        // The tag must be persisted first because tagResource refers to it only by id.
        persist(tag);
        // The TAG action attaches the tag, and the returned model already lists it.
        ObproxyCluster tagged = obproxyService.tagResource(cluster.getId(),
                List.of(new ResourceTagRequest(tag.getId(), TagResourceAction.TAG)));
        assertThat(tagged.getTags()).singleElement().satisfies(t -> assertThat(t.getValue()).isEqualTo(tag.getValue()));
        ListObproxyClusterParam byTag = new ListObproxyClusterParam();
        byTag.setTagIdList(List.of(tag.getId()));
        // The tag value is made unique, so filtering by this tag id should return exactly this one
        // cluster.
        assertThat(obproxyService.listObproxyClusters(byTag, Pageable.unpaged()).getContent())
                .extracting(ObproxyCluster::getId).containsExactly(cluster.getId());
        // UNTAG removes the mapping, so the same tag filter then finds nothing.
        obproxyService.tagResource(cluster.getId(), List.of(new ResourceTagRequest(tag.getId(), TagResourceAction.UNTAG)));
        assertThat(obproxyService.listObproxyClusters(byTag, Pageable.unpaged()).getContent()).isEmpty();
    }

    @Test
    void deleteObLinksExceptInRsListMode() {
        ObproxyClusterEntity cluster = cluster(ObproxyWorkMode.CONFIG_URL);
        List<ObClusterEntity> obClusters = linkTwoObClusters(cluster);
        ObClusterEntity dropped = obClusters.get(0);
        ObClusterEntity kept = obClusters.get(1);
        // Removing a link by OB cluster name drops only that link; the other OB cluster stays
        // connectable.
        obproxyService.deleteObLinks(cluster.getId(), dropped.getName());
        assertThat(obproxyService.getConnectableObclusterNames(cluster.getName())).containsExactly(kept.getName());

        ObproxyClusterEntity rsList = cluster(ObproxyWorkMode.RS_LIST);
        link(rsList, kept);
        // In RS_LIST mode removing links throws UnexpectedException, and the link is left in
        // place.
        assertThatThrownBy(() -> obproxyService.deleteObLinks(rsList.getId(), kept.getName()))
                .isInstanceOf(UnexpectedException.class);
        assertThat(obproxyService.getConnectableObclusterNames(rsList.getName())).containsExactly(kept.getName());
    }

    @Test
    void deletedObClusterLosesItsLinksUnlessRetained() {
        ObproxyClusterEntity cluster = cluster(ObproxyWorkMode.CONFIG_URL);
        List<ObClusterEntity> retainedAndDeleted = linkTwoObClusters(cluster);
        // The first event's flag is true and that OB cluster keeps its link; the second's is false
        // and its link is dropped.
        eventPublisher.publishEvent(new DeleteClusterEvent(retainedAndDeleted.get(0), true));
        eventPublisher.publishEvent(new DeleteClusterEvent(retainedAndDeleted.get(1), false));
        assertThat(obproxyService.getConnectableObclusterNames(cluster.getName()))
                .containsExactly(retainedAndDeleted.get(0).getName());
    }

    @Test
    void configUrlPrefersVpcConfigServer() {
        ObproxyClusterEntity cluster = cluster(ObproxyWorkMode.CONFIG_URL);
        VpcEntity vpc = new VpcEntity();
        vpc.setName(unique("vpc"));
        vpc.setConfigServerUrl("http://config.vpc.internal");
        // The VPC row is persisted before being attached so the cluster refers to a stored entity.
        cluster.setVpc(persist(vpc));
        // With a VPC config server set, the URL is built on it instead of the default config
        // server address.
        assertThat(obproxyService.getObproxyConfigUrl(cluster, Optional.empty()))
                .startsWith("http://config.vpc.internal/services?");
    }

    @Test
    void collectMetricsOfRunningServers() {
        ObproxyClusterEntity cluster = cluster(ObproxyWorkMode.CONFIG_URL);
        ObproxyServerEntity running = server(cluster, host(), ObproxyServerStatus.RUNNING);
        // proxy_mem_limited is written as 1,024M and collected as 1024 × 1024 × 1024 = 1073741824
        // bytes, so the comma is dropped and M counts mebibytes.
        startProxy(running).setParameter(OdpParameter.builder().configLevel(ConfigLevel.LEVEL_GLOBAL)
                .name("proxy_mem_limited").value("1,024M").build());
        ObproxyServerEntity unavailable = server(cluster, host(), ObproxyServerStatus.UNAVAILABLE);
        // This proxy is started too, so it could answer; it still yields no samples because only
        // the RUNNING server appears in the results below.
        startProxy(unavailable);

        obproxyService.collectObproxyMetrics(List.of(running, unavailable));
        assertThat(metric("obproxy_memory_limit_bytes", cluster)).containsOnly(entry(running.getIp(), 1024D * 1024 * 1024));
        // No connection limit is set here, so 8192 is what the started proxy reports without any
        // parameter change.
        assertThat(metric("obproxy_client_max_connections", cluster)).containsOnly(entry(running.getIp(), 8192D));
    }

    /**
     * The sum of the metric's samples of the last minute per server IP of the cluster.
     */
    private Map<Object, Object> metric(String name, ObproxyClusterEntity cluster) {
        // A one-minute window with an interval of 3600 collapses the samples into one value per
        // svr_ip group. Collectors.toMap would throw IllegalStateException if two rows shared an
        // IP.
        OffsetDateTime now = OffsetDateTime.now();
        return metricService.queryMetrics(MetricQueryParams.builder().metrics(List.of(name))
                .startTime(now.minusMinutes(1)).endTime(now).interval(3600L).groupBy(List.of("svr_ip"))
                .prometheusLabels(List.of(new OcpPrometheusLabel("obproxy_cluster_id", String.valueOf(cluster.getId()))))
                .build()).stream().collect(Collectors.toMap(values -> values.get("svr_ip"), values -> values.get(name)));
    }

    @Test
    void checkMarksUnreachableServerUnavailableOnceAndAnalysisExplainsIt() {
        ObproxyClusterEntity cluster = cluster(ObproxyWorkMode.CONFIG_URL);
        ObproxyServerEntity up = server(cluster, host(), ObproxyServerStatus.RUNNING);
        // proxy_id 42 is set on the reachable server, and the check is expected to copy it into
        // obproxyId.
        startProxy(up).setParameter(OdpParameter.builder().configLevel(ConfigLevel.LEVEL_GLOBAL).name("proxy_id")
                .value("42").build());
        // No proxy is started for this server, so connecting to it fails.
        ObproxyServerEntity down = server(cluster, host(), ObproxyServerStatus.RUNNING);

        // The scheduler run checks every server. The second call checks the down server again
        // after reloading it, and the single UNAVAILABLE row below shows no duplicate transition
        // is recorded.
        monitorScheduler.checkObproxyServers();
        obproxyService.checkObproxyServers(List.of(obproxyService.nullSafeGetServer(down.getId())));
        assertThat(obproxyService.nullSafeGetServer(up.getId())).satisfies(s -> {
            assertThat(s.getStatus()).isEqualTo(ObproxyServerStatus.RUNNING);
            assertThat(s.getObproxyId()).isEqualTo(42L);
            // A successful check also stamps the last active time.
            assertThat(s.getLastActiveTime()).isNotNull();
        });
        assertThat(obproxyService.nullSafeGetServer(down.getId()).getStatus()).isEqualTo(ObproxyServerStatus.UNAVAILABLE);
        assertThat(inTransaction(() -> entityManager.createQuery("select t.toStatus from StatusTransitionEntity t"
                + " where t.objectType = :type and t.objectId = :id", String.class)
                .setParameter("type", OpsObjectType.OBPROXY_SERVER).setParameter("id", down.getId())
                .getResultList())).containsExactly("UNAVAILABLE");
        // The cluster records exactly one transition, from RUNNING to NODE_CRASH, because one of
        // its two servers is down.
        assertThat(inTransaction(() -> entityManager.createQuery("select concat(t.fromStatus, '>', t.toStatus)"
                + " from StatusTransitionEntity t where t.objectType = :type and t.objectId = :id", String.class)
                .setParameter("type", OpsObjectType.OBPROXY_CLUSTER).setParameter("id", cluster.getId())
                .getResultList())).containsExactly("RUNNING>NODE_CRASH");
        // obproxy_connectable is stored per server IP as 1 for the reachable server and 0 for the
        // unreachable one.
        assertThat(metric("obproxy_connectable", cluster)).containsOnly(entry(up.getIp(), 1D), entry(down.getIp(), 0D));

        ObproxyCluster model = obproxyService.getObproxyCluster(cluster.getId());
        assertThat(model.getClusterStatus()).isEqualTo(ObproxyClusterStatus.NODE_CRASH);
        assertThat(model.getObproxies()).filteredOn(s -> s.getId().equals(down.getId())).singleElement()
                .satisfies(s -> {
                    // The down server's analysis uses the connect diagnosis and renders the
                    // NO_SERVER reason with its ip and port 2883, matching the diagnoser test.
                    assertThat(s.getStatusAnalysis().getDiagnosisType()).isEqualTo("OBPROXY_SERVER_CONNECT_FAILED");
                    assertThat(s.getStatusAnalysis().getReason())
                            .isEqualTo("No obproxy listens at " + down.getIp() + ":2883.");
                });
        // A healthy server carries no status analysis at all.
        assertThat(model.getObproxies()).filteredOn(s -> s.getId().equals(up.getId())).singleElement()
                .satisfies(s -> assertThat(s.getStatusAnalysis()).isNull());
    }

    @Test
    void removeServersThenDeleteClusterWithWhatBelongsToIt() {
        ObproxyClusterEntity cluster = cluster(ObproxyWorkMode.CONFIG_URL);
        ObproxyServerEntity first = server(cluster, host(), ObproxyServerStatus.RUNNING);
        ObproxyServerEntity last = server(cluster, host(), ObproxyServerStatus.RUNNING);
        CreateCredentialParam credential = new CreateCredentialParam();
        credential.setTargetType(AccessTargetType.OB_PROXY);
        credential.setObJdbcCredentialProperty(ObJdbcCredentialProperty.builder().clusterName(cluster.getName())
                .tenantName("proxysys").username("root").password("secret").build());
        // A proxysys credential is stored under the cluster name so its removal can be checked
        // once the cluster is gone.
        credentialService.createOrReplaceCredential(credential);
        ObproxyParameterEntity parameter = new ObproxyParameterEntity();
        parameter.setObproxyClusterId(cluster.getId());
        parameter.setName("syslog_level");
        ObproxyParameterChangeEntity change = new ObproxyParameterChangeEntity();
        change.setObproxyClusterId(cluster.getId());
        ObproxySysUserEntity sysUser = new ObproxySysUserEntity();
        sysUser.setClusterId(cluster.getId());
        OrganizationResourceEntity resource = new OrganizationResourceEntity();
        resource.setResourceType(ResourceType.OBPROXY);
        resource.setResourceId(cluster.getId());
        TagEntity tag = new TagEntity();
        tag.setKey("team");
        persist(tag);
        // Tagging goes through the service so a tag mapping row exists to be cleaned up.
        obproxyService.tagResource(cluster.getId(), List.of(new ResourceTagRequest(tag.getId(), TagResourceAction.TAG)));
        // Rows tied to the cluster id, plus one OB link, are gathered to check later that deleting
        // the cluster removes each of them.
        List<Object> owned = List.of(persist(parameter), persist(change), persist(sysUser), persist(resource),
                link(cluster, obCluster(null)));

        // Removing one of two servers deletes that server row and returns the cluster holding only
        // the remaining one.
        ObproxyClusterEntity remaining = obproxyService.removeServerFromCluster(List.of(first.getId()), true);
        assertThat(remaining.getServers()).extracting(ObproxyServerEntity::getId).containsExactly(last.getId());
        assertThat(entityManager.find(ObproxyServerEntity.class, first.getId())).isNull();

        // Removing the last server returns null instead of a cluster, and the cluster row itself
        // is deleted.
        assertThat(obproxyService.removeServerFromCluster(List.of(last.getId()), true)).isNull();
        assertThat(entityManager.find(ObproxyClusterEntity.class, cluster.getId())).isNull();
        // The credential stored for the cluster name goes with the cluster.
        assertThat(credentialService.listCredentials(SearchCredentialParam.odp(cluster.getName()))).isEmpty();
        // Each owned row is looked up by its own identifier, read through the persistence unit, so
        // one check covers entities of different types and id kinds.
        assertThat(owned).allSatisfy(row -> assertThat(entityManager.find(row.getClass(),
                entityManager.getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(row))).isNull());
        // Tag mappings of the deleted cluster are removed, while the tag itself was not part of
        // the owned rows.
        assertThat(inTransaction(() -> entityManager.createQuery("select m from TagResourceMappingEntity m"
                + " where m.tag.id = :id", TagResourceMappingEntity.class).setParameter("id", tag.getId())
                .getResultList())).isEmpty();
    }

    @Test
    void analyzeClusterStatusStreamsThePromptFacts() {
        ObproxyClusterEntity cluster = cluster(ObproxyWorkMode.CONFIG_URL);
        server(cluster, host(), ObproxyServerStatus.UNAVAILABLE);
        ObProxyStatusAnalyzeParam param = new ObProxyStatusAnalyzeParam();
        param.setContent("why is it down?");
        // The reactive stream is collected in full by blocking, and only each event's data line is
        // kept.
        List<String> events = obproxyService.analyzeObProxyClusterStatus(cluster.getId(), param)
                .map(ServerSentEvent::data).collectList().block();
        // With its only server unavailable, the cluster's status is UNAVAILABLE and the reason
        // says no server can be connected; the stream must end with done.
        assertThat(events).contains("content: why is it down?", "obproxyClusterName: " + cluster.getName(),
                "currentStatus: UNAVAILABLE", "reason: No obproxy server of the cluster can be connected.")
                .last().isEqualTo("done");
    }
}
