/*
 * Implements the proxy-cluster service: it reads proxy cluster and server rows from the metadata
 * repositories, turns them into API models, and changes status, lock state, links, tags and
 * membership. Every model built by the entity-to-model mapping in this class is assembled in a
 * fixed order: basic fields, config URL, creator, servers with per-IDC topology, multi-cluster
 * data, cluster status, versions, running task, linked OB clusters and certificate group. Tags are
 * attached afterwards, separately. Two background jobs probe each server through an operator built
 * by the system factory: one keeps status, active time and proxy id in sync, the other records
 * three parameter-based metrics. When multi-cluster mode is on, reads and deletions are also
 * passed to the multi-cluster adapter, and link changes publish a cache-refresh event across
 * nodes.
 */
package com.veldevel.ocp.obproxyops.internal;

import com.veldevel.ocp.ai.ScenarioAnalyzer;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.pagination.PaginatedResult;
import com.veldevel.ocp.common.pagination.PaginationUtils;
import com.veldevel.ocp.common.util.ListUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.configurl.event.RefreshClusterCacheEvent;
import com.veldevel.ocp.core.constant.OcpConstant;
import com.veldevel.ocp.core.constant.iam.ResourceType;
import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterLockStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyLBStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;
import com.veldevel.ocp.core.constant.operation.OperateStatus;
import com.veldevel.ocp.core.distributed.event.DistributedEventPublisher;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverview;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObLinkEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObLinkRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyClusterRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyParameterChangeRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyParameterRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxySysUserRepository;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceAction;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceType;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.host.HardwareConfig;
import com.veldevel.ocp.core.model.host.HostOverview;
import com.veldevel.ocp.core.model.obproxy.IdcStatInfo;
import com.veldevel.ocp.core.model.obproxy.ObLink;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.core.model.obproxy.ObproxyServer;
import com.veldevel.ocp.core.operation.status.model.StatusAnalysis;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.security.organization.OrganizationService;
import com.veldevel.ocp.core.security.util.ResourceFilterHelper;
import com.veldevel.ocp.core.tag.TagHelper;
import com.veldevel.ocp.core.tag.TagService;
import com.veldevel.ocp.core.tag.model.Tag;
import com.veldevel.ocp.core.tag.model.TagResourceMapping;
import com.veldevel.ocp.core.tag.param.ResourceTagRequest;
import com.veldevel.ocp.core.task.engine.util.DistributedExclusiveExecutor;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.ha.maz.OcpMultiAzoneService;
import com.veldevel.ocp.ha.maz.model.OcpAzone;
import com.veldevel.ocp.monitor.MetricService;
import com.veldevel.ocp.monitor.model.MetricValues;
import com.veldevel.ocp.monitor.param.MetricQueryParams;
import com.veldevel.ocp.monitor.param.OcpPrometheusLabel;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.helper.CertificateHelper;
import com.veldevel.ocp.obproxyops.McObProxyAdapter;
import com.veldevel.ocp.obproxyops.ObproxyService;
import com.veldevel.ocp.obproxyops.internal.listener.event.DeleteObProxyClusterEvent;
import com.veldevel.ocp.obproxyops.internal.util.ObproxyVersionUtils;
import com.veldevel.ocp.obproxyops.model.ObProxyStatusPromptPayload;
import com.veldevel.ocp.obproxyops.param.DeleteObLinkParam;
import com.veldevel.ocp.obproxyops.param.ListObproxyClusterParam;
import com.veldevel.ocp.obproxyops.param.ObProxyStatusAnalyzeParam;
import com.veldevel.ocp.obproxyops.param.UpdateObproxyClusterParam;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.odpsdk.OdpOperator;
import com.veldevel.ocp.odpsdk.model.OdpParameter;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.DeleteCredentialParam;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;
import com.veldevel.ocp.service.iam.user.UserService;
import com.veldevel.ocp.service.iam.user.model.User;
import com.veldevel.ocp.service.obproxy.ObproxyDaoManager;
import com.veldevel.ocp.service.obproxy.ObproxyOperationHelper;
import com.veldevel.ocp.service.obproxy.SystemOdpOperatorFactory;
import com.veldevel.ocp.service.task.business.cluster.helper.ObClusterMonitorHelper;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

import reactor.core.publisher.Flux;

/**
 * Spring service bean. It holds no mutable state of its own; everything it reads or writes goes
 * through the injected repositories, services and event publishers, so concurrent callers only
 * share the database and the distributed executor.
 */
@Slf4j
@Service
public class ObproxyServiceImpl implements ObproxyService {

    /**
     * Task name under which the distributed executor runs the server probe job, kept apart from
     * the metric collection job.
     */
    private static final String CHECK_OBPROXY_TEMPLATE_NAME = "Check obproxy";

    /**
     * Task name under which the distributed executor runs the metric collection job.
     */
    private static final String COLLECT_OBPROXY_TEMPLATE_NAME = "Collect obproxy";

    /**
     * Key of the proxy parameter that reports the proxy's own id; it is read only from servers
     * whose version is after 4.2.3.0.
     */
    private static final String PROXY_ID_PARAM_NAME = "proxy_id";

    /**
     * Used only by removeServerFromCluster, to reload the saved cluster so that derived fields
     * reflect the database.
     */
    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private SystemOdpOperatorFactory systemObproxyOperatorFactory;

    @Autowired
    private ObproxyDaoManager obproxyDaoManager;

    @Autowired
    private ObproxyClusterRepository obproxyClusterRepository;

    @Autowired
    private ObproxyParameterRepository obproxyParameterRepository;

    @Autowired
    private ObproxyParameterChangeRepository obproxyParameterChangeRepository;

    @Autowired
    private ObproxySysUserRepository obproxySysUserRepository;

    @Autowired
    private ObLinkRepository obLinkRepository;

    @Autowired
    private ObproxyServerRepository obproxyServerRepository;

    @Autowired
    private MetricService metricService;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private OrganizationService organizationService;

    @Autowired
    private HostService hostService;

    @Autowired
    private UserService userService;

    @Autowired
    private PropertyManager propertyManager;

    @Autowired
    private DistributedExclusiveExecutor executor;

    @Autowired
    private TransactionTemplate transactionTemplate;

    @Autowired
    private OcpClusterProperty ocpClusterProperty;

    @Autowired
    private McObProxyAdapter mcObProxyAdapter;

    @Autowired
    private ObproxyOperationTaskFinder obproxyOperationTaskFinder;

    @Autowired
    private ObproxyStatusAnalyzeService obproxyStatusAnalysisService;

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    @Autowired
    private I18nService i18nService;

    @Autowired
    private TagService tagService;

    @Autowired
    private CredentialService credentialService;

    @Autowired
    private DistributedEventPublisher distributedEventPublisher;

    @Autowired
    private ResourceFilterHelper resourceFilterHelper;

    @Autowired
    private ScenarioAnalyzer scenarioAnalyzer;

    /**
     * Filters, authorizes and tags local clusters first, adds remote clusters when asked, then
     * pages the combined list in memory. The single name from the request is passed both as the
     * cluster-name filter and as the connectable OB cluster name filter, so a cluster matches if
     * either one matches.
     */
    public Page<ObproxyCluster> listObproxyClusters(
        ListObproxyClusterParam listObProxyClusterParam, Pageable pageable) {
        List<ObproxyCluster> obproxyClusters =
            listObproxyClustersWithAuthorization(listObProxyClusterParam.getName(),
                listObProxyClusterParam.getName(),
                listObProxyClusterParam.getStatusList(),
                listObProxyClusterParam.getTagIdList());

        // Local clusters get their multi-cluster links and current-cluster info only here;
        // clusters added from remote sources are appended after that step and are not passed
        // through it.
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            obproxyClusters.forEach(cluster -> mcObProxyAdapter.attachMcObLinks(cluster, false));
            mcObProxyAdapter.attachCurrentOcpCluster(obproxyClusters);
            // getWithRemote is unboxed, so it must be set whenever multi-cluster mode is on.
            if (listObProxyClusterParam.getWithRemote()) {
                obproxyClusters.addAll(mcObProxyAdapter.listAllRemoteMcObProxyCluster());
            }
        }

        // An unpaged request becomes page 0 with size Integer.MAX_VALUE, which returns the whole
        // list as one page. For example, 25 clusters with page 1 and size 10 yield items 10 to 19
        // and a total of 25.
        Integer pageNo = pageable.isPaged() ? pageable.getPageNumber() : 0;
        Integer pageSize = pageable.isPaged() ? pageable.getPageSize() : Integer.MAX_VALUE;
        PaginatedResult<ObproxyCluster> result = PaginationUtils.paging(obproxyClusters, pageNo, pageSize);
        return new PageImpl<>(result.getList(), pageable, result.getTotalElements());
    }

    /**
     * Convenience overload: no filters and no paging, so it returns every accessible cluster, with
     * remote ones included only if the default request enables them.
     */
    public Page<ObproxyCluster> listObproxyClusters() {
        return listObproxyClusters(new ListObproxyClusterParam(), Pageable.unpaged());
    }

    /**
     * Returns models of the proxy clusters that can connect to the given OB cluster name, without
     * connection counts and without the tag or permission filtering used by the paged listing.
     */
    @Transactional
    public List<ObproxyCluster> listObproxyClusters(String obClusterName) {
        return obproxyClusterRepository.findByConnectableObclusterName(obClusterName).stream()
                .map(odp -> mapToModel(odp, false)).collect(Collectors.toList());
    }

    /**
     * Same query and mapping as the previous overload, with no transaction annotation and no
     * permission filter.
     */
    public List<ObproxyCluster> listObproxyClustersWithoutObConnections(String obClusterName) {
        return obproxyClusterRepository.findByConnectableObclusterName(obClusterName).stream()
                .map(o -> mapToModel(o, false)).collect(Collectors.toList());
    }

    /**
     * Matches on both OB cluster name and id, maps without connection counts, then keeps only
     * clusters the current user may read under "OBPROXY:READ".
     */
    public List<ObproxyCluster> listObproxyClustersWithoutObConnectionsWithAuth(String obClusterName, Long obClusterId) {
        List<ObproxyCluster> obProxyClusterList = obproxyClusterRepository.findByObClusterNameAndObClusterId(obClusterName, obClusterId)
                .stream().map(o -> mapToModel(o, false)).collect(Collectors.toList());
        return resourceFilterHelper.getAccessibleResources("OBPROXY:READ", obProxyClusterList, ObproxyCluster::getId);
    }

    /**
     * Same name-and-id query as the authorized variant, with no permission filter.
     */
    @Override
    public List<ObproxyCluster> listObproxyClustersWithoutObConnections(String obClusterName, Long obClusterId) {
        return obproxyClusterRepository.findByObClusterNameAndObClusterId(obClusterName, obClusterId).stream()
                .map(o -> mapToModel(o, false)).collect(Collectors.toList());
    }

    /**
     * Returns raw entities, not models, so no status, tag or link enrichment is done.
     */
    public List<ObproxyClusterEntity> listAllObproxyCluster() {
        return obproxyClusterRepository.findAll();
    }

    /**
     * Optimistic-style transition: the server is loaded only if it is still in the expected former
     * state, otherwise an UnexpectedException is thrown and nothing changes. A null formerStatus
     * means only the former operate status is checked.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void updateObproxyServerStatusAndOperateStatus(Long serverId, ObproxyServerStatus status,
                                                          ObproxyServerStatus formerStatus, OperateStatus operateStatus,
                                                          OperateStatus formerOperateStatus) {
        ObproxyServerEntity serverEntity;
        // With formerStatus null the error message reports the expected operate status; in the
        // other branch it reports the expected server status.
        if (null == formerStatus) {
            serverEntity = obproxyServerRepository.findByIdAndOperateStatus(serverId, formerOperateStatus)
                .orElseThrow(() -> ExceptionUtils.newException(UnexpectedException.class,
                    ErrorCodes.OBPROXY_SERVER_WITH_STATUS_NOT_FOUND, serverId, formerOperateStatus));
        } else {
            serverEntity = obproxyServerRepository.findByIdAndStatusAndOperateStatus(serverId, formerStatus,
                    formerOperateStatus).orElseThrow(() ->
                    ExceptionUtils.newException(UnexpectedException.class, ErrorCodes.OBPROXY_SERVER_WITH_STATUS_NOT_FOUND,
                        serverId, formerStatus));
        }

        // A null target status defaults to RUNNING, so callers that only want to change the
        // operate status still leave the server running.
        ObproxyServerStatus targetStatus = (null == status ? ObproxyServerStatus.RUNNING : status);
        serverEntity.setStatus(targetStatus);
        serverEntity.setOperateStatus(operateStatus);
        obproxyServerRepository.saveAndFlush(serverEntity);
    }

    /**
     * Unconditional variant: it does not check the current state; a null status again becomes
     * RUNNING.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void updateObproxyServerStatusAndOperateStatus(Long serverId, ObproxyServerStatus status,
                                                          OperateStatus operateStatus) {
        ObproxyServerEntity server = nullSafeGetServer(serverId);
        server.setStatus(null == status ? ObproxyServerStatus.RUNNING : status);
        server.setOperateStatus(operateStatus);
        obproxyServerRepository.saveAndFlush(server);
    }

    /**
     * Throws UnexpectedException with OBPROXY_SERVER_NOT_FOUND instead of returning null, so
     * callers can use the result directly.
     */
    @Override
    public ObproxyServerEntity nullSafeGetServer(Long serverId) {
        return obproxyServerRepository.findById(serverId)
                .orElseThrow(() -> ExceptionUtils.newException(UnexpectedException.class,
                        ErrorCodes.OBPROXY_SERVER_NOT_FOUND, serverId));
    }

    /**
     * Same as nullSafeGetServer but goes through the repository's for-update query, so the caller
     * needs an open transaction for the row lock to last.
     */
    @Override
    public ObproxyServerEntity nullSafeGetServerForUpdate(Long serverId) {
        return obproxyServerRepository.findByIdForUpdate(serverId)
                .orElseThrow(() -> ExceptionUtils.newException(UnexpectedException.class,
                        ErrorCodes.OBPROXY_SERVER_NOT_FOUND, serverId));
    }

    /**
     * Throws UnexpectedException with OBPROXY_CLUSTER_NOT_FOUND for a missing id; most lookups in
     * this class go through it.
     */
    @Override
    public ObproxyClusterEntity nullSafeGetCluster(Long clusterId) {
        return obproxyClusterRepository.findById(clusterId)
                .orElseThrow(() -> ExceptionUtils.newException(UnexpectedException.class,
                        ErrorCodes.OBPROXY_CLUSTER_NOT_FOUND, clusterId));
    }

    /**
     * Only address and port are copied from the request; the param values are written even when
     * null. The saved entity is mapped without connection counts or tags.
     */
    public ObproxyCluster updateObproxyCluster(Long clusterId, UpdateObproxyClusterParam param) {
        ObproxyClusterEntity entity = nullSafeGetCluster(clusterId);
        entity.setAddress(param.getAddress());
        entity.setPort(param.getPort());
        ObproxyClusterEntity updatedEntity = obproxyClusterRepository.saveAndFlush(entity);
        return mapToModel(updatedEntity, false);
    }

    /**
     * Full read: includes OB connection counts from metrics and, in multi-cluster mode, the
     * multi-cluster links with connections.
     */
    @Override
    public ObproxyCluster getObproxyCluster(Long clusterId) {
        return getObproxyClusterInner(clusterId, true);
    }

    public ObproxyCluster getObproxyClusterWithoutObConnections(Long clusterId) {
        return getObproxyClusterInner(clusterId, false);
    }

    /**
     * Shared body of the two single-cluster reads; the flag controls both the local metric queries
     * and the multi-cluster link attachment.
     */
    private ObproxyCluster getObproxyClusterInner(Long clusterId, boolean withObConnections) {
        ObproxyClusterEntity clusterEntity = nullSafeGetCluster(clusterId);
        ObproxyCluster obproxyCluster = mapToModel(clusterEntity, withObConnections);
        attachTag(obproxyCluster);
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            mcObProxyAdapter.attachMcObLinks(obproxyCluster, withObConnections);
        }
        return obproxyCluster;
    }

    /**
     * Removes the named OB cluster's links from every listed proxy cluster. Each deleteObLinks
     * call already publishes a refresh event, and one more is published after the loop.
     */
    public void batchDeleteObLinks(DeleteObLinkParam param) {
        for (Long clusterId : param.getObproxyClusterIds()) {
            deleteObLinks(clusterId, param.getObClusterName());
        }
        distributedEventPublisher.publishEvent(new RefreshClusterCacheEvent(param.getObClusterName()));
    }

    /**
     * Deletes the link for each listed OB cluster id one at a time. A proxy cluster in RS_LIST
     * work mode makes the first iteration throw before any delete. This path does not call the
     * multi-cluster adapter.
     */
    @Override
    public void deleteObLinks(Long clusterId, String obClusterName, List<Long> obClusterIds) {
        for (Long obClusterId : obClusterIds) {
            deleteObLink(clusterId, obClusterName, obClusterId);
        }
        distributedEventPublisher.publishEvent(new RefreshClusterCacheEvent(obClusterName));
    }

    /**
     * Removes every link from one proxy cluster to the named OB cluster, whatever the OB cluster
     * id. RS_LIST work mode is rejected first because the condition passed to unExpected must
     * hold.
     */
    @Override
    public void deleteObLinks(Long obproxyClusterId, String obClusterName) {
        ObproxyClusterEntity clusterEntity = obproxyDaoManager.nullSafeGetCluster(obproxyClusterId);
        ExceptionUtils.unExpected(ObproxyWorkMode.RS_LIST != clusterEntity.getWorkMode(),
            "can not delete ob link", "obproxy work mode is RS_LIST");

        obLinkRepository.deleteByObproxyClusterAndObClusterName(obproxyClusterId, obClusterName);
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            mcObProxyAdapter.deleteMcObLink(obproxyClusterId, obClusterName);
        }
        distributedEventPublisher.publishEvent(new RefreshClusterCacheEvent(obClusterName));
    }

    /**
     * Removes links to one OB cluster from all proxy clusters at once, with no work-mode check,
     * then mirrors the delete in multi-cluster mode and refreshes caches.
     */
    @Override
    public void deleteObLink(String obClusterName, Long obClusterId) {
        obLinkRepository.deleteByObClusterNameAndObClusterId(obClusterName, obClusterId);
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            mcObProxyAdapter.deleteMcObLink(obClusterName, obClusterId);
        }
        distributedEventPublisher.publishEvent(new RefreshClusterCacheEvent(obClusterName));
    }

    /**
     * Builds the config-service URL for a proxy cluster: the resolved config address followed by a
     * fixed services query that carries the cluster name.
     */
    @Override
    public String getObproxyConfigUrl(ObproxyClusterEntity entity, Optional<OcpAzone> azone) {
        String configAddress = getConfigAddress(entity, azone);
        return String.format(
                "%s/services?User_ID=alibaba&UID=test&Action=GetObProxyConfig&ObproxyClusterName=%s", configAddress,
                entity.getName());
    }

    /**
     * Chooses where the config server lives: the cluster's own VPC URL unless the VPC is missing
     * or is the system VPC, else the address for the given azone from the multi-azone service. It
     * throws if both give nothing.
     */
    private String getConfigAddress(ObproxyClusterEntity entity, Optional<OcpAzone> azone) {
        VpcEntity vpc = entity.getVpc();
        String configAddress = "";
        if (vpc != null) {
            if (!OcpConstant.SYSTEM_VPC_ID.equals(vpc.getId())) {
                configAddress = vpc.getConfigServerUrl();
            }
        }

        // A blank VPC URL also falls back, so an empty string stored on a VPC does not end up in
        // the URL.
        if (StringUtils.isBlank(configAddress)) {
            configAddress = BeanUtils.getBean(OcpMultiAzoneService.class).getConfigAddress(azone);
        }
        // The check passes only for a non-empty address; an empty one throws COMMON_UNEXPECTED.
        ExceptionUtils.unExpected(StringUtils.isNotEmpty(configAddress), ErrorCodes.COMMON_UNEXPECTED,
                "configAddress is empty", configAddress);
        return configAddress;
    }

    /**
     * An unknown proxy cluster name yields an empty set instead of an error. Names are collected
     * into a set, so several links to the same OB cluster name appear once.
     */
    public Set<String> getConnectableObclusterNames(String obproxyClusterName) {
        ObproxyClusterEntity clusterEntity =
                obproxyClusterRepository.findByName(obproxyClusterName).orElse(null);

        return Optional.ofNullable(clusterEntity).map(ObproxyClusterEntity::getObLinks)
                .orElse(Collections.emptySet()).stream().map(ObLinkEntity::getObClusterName).collect(Collectors.toSet());
    }

    /**
     * Probes every RUNNING or UNAVAILABLE server in parallel; servers in any other status are
     * skipped. A successful probe marks the server RUNNING, refreshes its active time and may sync
     * its proxy id; a failed one marks it UNAVAILABLE. Each outcome records a connectivity metric
     * of 1 or 0.
     */
    public void checkObproxyServers(List<ObproxyServerEntity> obproxyServers) {
        if (CollectionUtils.isEmpty(obproxyServers)) {
            return;
        }
        Consumer<ObproxyServerEntity> consumer = (serverEntity) -> {
            ObproxyServerStatus status = serverEntity.getStatus();
            // Servers in other states, for example ones being installed or stopped, are left
            // untouched.
            if (ObproxyServerStatus.RUNNING == status || ObproxyServerStatus.UNAVAILABLE == status) {
                long serverId = serverEntity.getId();
                try {
                    OdpOperator operator = systemObproxyOperatorFactory.createOdpOperator(serverId);

                    // Defaults mean "keep the stored id, nothing to sync"; they change only when a
                    // newer server reports a proxy_id parameter.
                    boolean needSyncProxyId0 = false;
                    Long realProxyId0 = serverEntity.getObproxyId();
                    // read the real proxy_id from the obproxy and sync it to meta if it differs
                    if (ObSdkUtils.versionAfter(serverEntity.getVersion(), "4.2.3.0")) {
                        // Only the first returned parameter is used, and its value must be a
                        // decimal number or Long.valueOf throws, which sends the server down the
                        // failure path.
                        List<OdpParameter> proxyId = operator.listParametersByKey(PROXY_ID_PARAM_NAME);
                        if (CollectionUtils.isNotEmpty(proxyId)) {
                            realProxyId0 = Long.valueOf(proxyId.get(0).getValue());
                            needSyncProxyId0 = !realProxyId0.equals(serverEntity.getObproxyId());
                        }
                    }
                    // Effectively final copies, because the transaction lambda below cannot
                    // capture the reassigned locals.
                    Long realProxyId = realProxyId0;
                    boolean needSyncProxyId = needSyncProxyId0;

                    log.info("check obproxy {} success, update last active time to now", serverId);
                    log.info("Obproxy {} proxy_id: {}, need to sync to meta: {}", serverId, realProxyId0, needSyncProxyId);

                    // Status, active time and proxy id are written in one transaction, so they
                    // change together or not at all.
                    transactionTemplate.executeWithoutResult(transactionStatus -> {
                        // Compare-and-update against the status read before the probe, so a state
                        // change made meanwhile by another operation is not overwritten.
                        obproxyServerRepository.compareAndUpdateStatus(serverId, ObproxyServerStatus.RUNNING, status);
                        obproxyServerRepository.updateActiveTime(serverId, OffsetDateTime.now());

                        if (needSyncProxyId) {
                            obproxyServerRepository.updateProxyId(serverId, realProxyId);
                        }
                    });

                    // An empty reason with value 1 records the server as reachable.
                    ObClusterMonitorHelper.storeObproxyConnectableMetric(serverEntity, "", 1);
                } catch (Exception e) {
                    // The reason is "SimpleName:message", for example "IOException:Connection
                    // refused"; OCP exceptions use their error code instead.
                    String failedReason = String.format("%s:%s",
                        e.getClass().getSimpleName(), e.getMessage());
                    if (e instanceof OcpException) {
                        failedReason = ((OcpException) e).getErrorCode().toString();
                    }
                    log.info("check obproxy {} failed, will not update last active time, failedReason {}",
                            serverId, failedReason, e);

                    // Also compare-and-update against the earlier status; affectRows is the number
                    // of rows it reports as changed.
                    int affectRows = obproxyServerRepository.compareAndUpdateStatus(serverId,
                            ObproxyServerStatus.UNAVAILABLE, status);
                    // The transition event is sent only when a row actually changed and the server
                    // was not already UNAVAILABLE, so repeated failures do not raise repeated
                    // events.
                    if (affectRows > 0 && status != ObproxyServerStatus.UNAVAILABLE) {
                        applicationEventPublisher.publishEvent(ObproxyServerStatusTransitionEvent.builder()
                            .obproxyServerId(serverId)
                            .fromStatus(status)
                            .toStatus(ObproxyServerStatus.UNAVAILABLE)
                            .exception(e)
                            .build());
                    }

                    ObClusterMonitorHelper.storeObproxyConnectableMetric(serverEntity, failedReason, 0);
                }
            }
        };
        // The pool size comes from a property shared with the metric job.
        int poolSize = propertyManager.getObproxyCheckPoolSize();
        executor.consumeIfNotRunning(CHECK_OBPROXY_TEMPLATE_NAME, poolSize, obproxyServers, consumer, 60);
    }

    /**
     * Collects proxy parameter metrics for RUNNING servers only. A failure on one server is logged
     * and does not stop the others.
     */
    public void collectObproxyMetrics(List<ObproxyServerEntity> obproxyServers) {
        // Reassigns the parameter to the filtered list; the caller's list is not modified.
        obproxyServers = obproxyServers.stream().filter(proxy -> proxy.getStatus().equals(ObproxyServerStatus.RUNNING))
            .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(obproxyServers)) {
            return;
        }

        Consumer<ObproxyServerEntity> consumer = (serverEntity) -> {
            long serverId = serverEntity.getId();
            try {
                OdpOperator obproxy = systemObproxyOperatorFactory.createOdpOperator(serverId);
                collectObproxyMetrics(obproxy, serverEntity);
            } catch (Exception e) {
                log.info("collect obproxy metrics failed, ", e);
            }
        };
        int poolSize = propertyManager.getObproxyCheckPoolSize();
        executor.consumeIfNotRunning(COLLECT_OBPROXY_TEMPLATE_NAME, poolSize, obproxyServers, consumer, 60);
    }

    /**
     * Reads three parameters by pattern, takes the first returned row of each, and stores the
     * parsed value; a missing parameter is stored as 0.
     */
    private void collectObproxyMetrics(OdpOperator obproxy, ObproxyServerEntity serverEntity) {
        List<OdpParameter> memoryLimitParams = obproxy.listParametersLike("proxy_mem_limited");
        // Unit 1 means plain numbers pass through and size suffixes are scaled to bytes by
        // parseValue.
        double memoryLimit = CollectionUtils.isEmpty(memoryLimitParams)
                ? 0 : parseValue(memoryLimitParams.get(0).getValue(), 1);
        ObClusterMonitorHelper.storeObproxyMetric("obproxy_memory_limit_bytes", serverEntity, memoryLimit);

        List<OdpParameter> serverMaxConnParams = obproxy.listParametersLike("max_connections");
        double serverMaxConn = CollectionUtils.isEmpty(serverMaxConnParams)
                ? 0 : parseValue(serverMaxConnParams.get(0).getValue(), 1);
        ObClusterMonitorHelper.storeObproxyMetric("obproxy_server_max_connections", serverEntity, serverMaxConn);

        List<OdpParameter> clientMaxConnParams = obproxy.listParametersLike("client_max_connections");
        double clientMaxConn = CollectionUtils.isEmpty(clientMaxConnParams)
                ? 0 : parseValue(clientMaxConnParams.get(0).getValue(), 1);
        ObClusterMonitorHelper.storeObproxyMetric("obproxy_client_max_connections", serverEntity, clientMaxConn);
    }

    /**
     * Parses a number with an optional G, GB, M or MB suffix into base units, using 1024
     * multiples. For example "1.5G" gives 1.5 × 1073741824 = 1610612736, and "1,024MB" becomes
     * "1024MB" and then 1024 × 1048576 = 1073741824. Empty input gives 0.
     */
    private double parseValue(String valueStr, double unit) {
        if (StringUtils.isEmpty(valueStr)) {
            return 0;
        }
        // Thousands separators are removed before parsing, so "10,000" is read as 10000.
        valueStr = valueStr.trim().replaceAll(",", "");
        // A plain number is multiplied by the unit collected so far by the recursive calls.
        if (NumberUtils.isParsable(valueStr)) {
            return Double.parseDouble(valueStr) * unit;
        }
        // Each suffix is removed and the scaled unit is passed to a recursive call, which parses
        // the remaining digits. "G" and "GB" never collide because their last letters differ.
        if (valueStr.endsWith("G")) {
            return parseValue(valueStr.substring(0, valueStr.length() - 1), unit * 1024D * 1024 * 1024);
        } else if (valueStr.endsWith("GB")) {
            return parseValue(valueStr.substring(0, valueStr.length() - 2), unit * 1024D * 1024 * 1024);
        } else if (valueStr.endsWith("M")) {
            return parseValue(valueStr.substring(0, valueStr.length() - 1), unit * 1024D * 1024);
        } else if (valueStr.endsWith("MB")) {
            return parseValue(valueStr.substring(0, valueStr.length() - 2), unit * 1024D * 1024);
        }
        // Any other suffix, such as "K" or "KB", is logged and stored as 0.
        log.info("unexpected, parse {} to double", valueStr);
        return 0;
    }

    /**
     * Builds the API model from an entity; see the overview for the step order. Status must come
     * after the servers, and the running-task lookup after versions, because later steps read
     * fields set by earlier ones. A null entity yields null.
     */
    private ObproxyCluster mapToModel(ObproxyClusterEntity clusterEntity, boolean withObConnections) {
        if (null == clusterEntity) {
            return null;
        }
        ObproxyCluster obproxyCluster = new ObproxyCluster();

        mapBasicProperties(clusterEntity, obproxyCluster);

        mapWorkModeConfig(clusterEntity, obproxyCluster);

        mapCreatorInfo(clusterEntity, obproxyCluster);

        mapServersAndTopo(clusterEntity, obproxyCluster);

        // Multi-cluster info is attached before the status step.
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            mcObProxyAdapter.attachOcpClusterInfo(obproxyCluster);
        }

        attachClusterStatus(clusterEntity, obproxyCluster);

        ObproxyOperationHelper.attachObProxyClusterVersions(clusterEntity, obproxyCluster);

        // Stores the id of a task currently operating on this cluster, if the finder returns one.
        Optional<Long> operatingTask = obproxyOperationTaskFinder.findOperatingTask(obproxyCluster);
        operatingTask.ifPresent(obproxyCluster::setOperatingTaskInstanceId);

        attachObLinks(clusterEntity, obproxyCluster, withObConnections);

        // A null certificate group leaves the model field unset.
        if (clusterEntity.getCertificateGroup() != null) {
            obproxyCluster.setCertificateGroup(CertificateHelper.mapToCertificateGroup(clusterEntity.getCertificateGroup()));
        }

        return obproxyCluster;
    }

    private void mapBasicProperties(ObproxyClusterEntity clusterEntity, ObproxyCluster obproxyCluster) {
        obproxyCluster.setId(clusterEntity.getId());
        obproxyCluster.setParameterVersion(clusterEntity.getParameterVersion());
        obproxyCluster.setName(clusterEntity.getName());
        obproxyCluster.setCreateTime(clusterEntity.getCreateTime());
        obproxyCluster.setUpdateTime(clusterEntity.getUpdateTime());
        // The VPC must be non-null here; getVpc().getId() is read without a check.
        obproxyCluster.setVpcId(clusterEntity.getVpc().getId());
        obproxyCluster.setVpcName(clusterEntity.getVpc().getName());
        obproxyCluster.setAddress(clusterEntity.getAddress());
        obproxyCluster.setPort(clusterEntity.getPort());
        obproxyCluster.setMaxVersion(clusterEntity.getMaxVersion());
        obproxyCluster.setMinVersion(clusterEntity.getMinVersion());
        obproxyCluster.setWorkMode(clusterEntity.getWorkMode());
        obproxyCluster.setPackageOperatingSystem(clusterEntity.getPackageOperatingSystem());
    }

    private void mapWorkModeConfig(ObproxyClusterEntity clusterEntity, ObproxyCluster obproxyCluster) {
        // Only CONFIG_URL mode gets a config URL, resolved with no azone; other modes get an empty
        // string, so this step throws only for CONFIG_URL clusters without any config address.
        obproxyCluster.setConfigUrl(ObproxyWorkMode.CONFIG_URL == clusterEntity.getWorkMode() ?
                getObproxyConfigUrl(clusterEntity, Optional.empty()) : StringUtils.EMPTY);
    }

    /**
     * Resolves the creator's user name. Any failure, including a missing user, is logged and
     * rethrown unchecked, which fails the whole mapping.
     */
    private void mapCreatorInfo(ObproxyClusterEntity clusterEntity, ObproxyCluster obproxyCluster) {
        try {
            Long creatorId = clusterEntity.getCreatorId();
            User creator = userService.findUser(creatorId);
            obproxyCluster.setCreatorId(creatorId);
            obproxyCluster.setCreatorName(creator.getUsername());
        } catch (Exception e) {
            log.error("Map creator info error, clusterId= {}", clusterEntity.getId(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps each server with its host and builds the per-IDC topology. All hosts are fetched in one
     * batch call instead of one call per server.
     */
    private void mapServersAndTopo(ObproxyClusterEntity clusterEntity, ObproxyCluster obproxyCluster) {
        try {
            List<Long> hostIds = clusterEntity.getServers().stream().map(ObproxyServerEntity::getHostId)
                .collect(Collectors.toList());
            // Collectors.toMap throws on duplicate keys, so the host service must return each host
            // id once.
            Map<Long, HostOverview> idHostMap =
                hostService.findAllByHostIds(hostIds).stream()
                    .collect(Collectors.toMap(HostOverview::getId, Function.identity()));

            List<ObproxyServer> obproxyServers = clusterEntity.getServers().stream().map(serverEntity -> {
                // A server whose host is missing fails the whole mapping instead of being skipped.
                HostOverview host = Optional.ofNullable(idHostMap.get(serverEntity.getHostId()))
                    .orElseThrow(() -> new RuntimeException("Host info not exist, hostId=" + serverEntity.getHostId()));
                return mapToModel(serverEntity, host);
            }).collect(Collectors.toList());

            // Counts servers per IDC name. For example servers in IDCs A, A, B give A=2 and B=1;
            // order follows the hash map, not the servers.
            Map<String, Integer> idcMap =
                obproxyServers.stream().collect(Collectors.groupingBy(ObproxyServer::getIdcName,
                    Collectors.summingInt(e -> 1)));

            List<IdcStatInfo> topo =
                idcMap.entrySet().stream().map(entry -> new IdcStatInfo(entry.getKey(), entry.getValue()))
                    .collect(Collectors.toList());

            obproxyCluster.setObproxies(obproxyServers);
            obproxyCluster.setTopo(topo);
        } catch (Exception e) {
            log.error("Map servers and topo error, clusterId= {}", clusterEntity.getId(), e);
            throw new RuntimeException(e);
        }
    }

    private void attachClusterStatus(ObproxyClusterEntity clusterEntity, ObproxyCluster obproxyCluster) {
        try {
            ObproxyOperationHelper.attachObProxyClusterStatus(clusterEntity, obproxyCluster);
            // Only UNAVAILABLE and NODE_CRASH get localized reason and action text; other statuses
            // leave the status analysis unset.
            if (obproxyCluster.getClusterStatus() == ObproxyClusterStatus.UNAVAILABLE) {
                obproxyCluster.setStatusAnalysis(buildStatusAnalysis(
                    "ocp.ops.status-analysis.obproxy-cluster.unavailable.reason",
                    "ocp.ops.status-analysis.obproxy-cluster.unavailable.action"));
            } else if (obproxyCluster.getClusterStatus() == ObproxyClusterStatus.NODE_CRASH) {
                obproxyCluster.setStatusAnalysis(buildStatusAnalysis(
                    "ocp.ops.status-analysis.obproxy-cluster.node-crash.reason",
                    "ocp.ops.status-analysis.obproxy-cluster.node-crash.action"));
            }
        } catch (Exception e) {
            log.error("Attach cluster stats error, clusterId= {}", clusterEntity.getId(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Resolves both i18n keys into the current locale's text; only reason and action are set.
     */
    private StatusAnalysis buildStatusAnalysis(String i18nKeyReason, String i18nKeyAction) {
        return StatusAnalysis.builder()
            .reason(i18nService.i18n(i18nKeyReason))
            .action(i18nService.i18n(i18nKeyAction))
            .build();
    }

    /**
     * Joins the cluster's links to OB cluster overviews using a "name id" key, since a name alone
     * may not be unique. Only the first link for each OB cluster name is kept, and links with no
     * matching overview are dropped.
     */
    private void attachObLinks(ObproxyClusterEntity clusterEntity, ObproxyCluster obproxyCluster, boolean withObConnections) {
        // Every call loads all OB cluster overviews, once for each proxy cluster mapped.
        Map<String, ObClusterOverview> clusterInfoMap = clusterDaoManager.findAllClusterOverviews().stream()
                .collect(Collectors.toMap(overview -> overview.getName() + " " + overview.getObClusterId(),
                        Function.identity()));
        // Link order follows the entity's link collection; distinctByKey keeps the first link it
        // meets for each OB cluster name.
        List<ObLink> obLinks = clusterEntity.getObLinks().stream()
                .filter(ListUtils.distinctByKey(ObLinkEntity::getObClusterName))
                .map(link -> mapToModel(link,
                        clusterInfoMap.get(link.getObClusterName() + " " + link.getObClusterId()), withObConnections))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        obproxyCluster.setObLinks(obLinks);
    }

    /**
     * Copies server fields, adds host-derived IDC, architecture and CPU range when the host is
     * known, then asks the task finder and status analyzer for extras.
     */
    private ObproxyServer mapToModel(ObproxyServerEntity serverEntity, HostOverview host) {
        if (null == serverEntity) {
            return null;
        }
        ObproxyServer obproxyServer = new ObproxyServer();
        obproxyServer.setId(serverEntity.getId());
        obproxyServer.setProxyId(serverEntity.getObproxyId());

        obproxyServer.setClusterId(serverEntity.getCluster().getId());
        obproxyServer.setHostId(serverEntity.getHostId());

        // A null host leaves IDC, architecture and CPU range unset; mapServersAndTopo always
        // passes a host, so that branch only applies to other callers.
        if (host != null) {
            obproxyServer.setIdcName(host.getIdcName());
            obproxyServer.setArchitecture(host.getArchitecture());
            HardwareConfig hardwareConfig = host.getHardwareConfig();
            if (ObjectUtils.isNotEmpty(hardwareConfig)) {
                obproxyServer.setOnlineCpuCoreRange(hardwareConfig.getOnlineCpuCoreRange());
            }
        }

        obproxyServer.setLastActiveTime(serverEntity.getLastActiveTime());
        obproxyServer.setParameterVersion(serverEntity.getParameterVersion());
        obproxyServer.setIp(serverEntity.getIp());
        obproxyServer.setSqlPort(serverEntity.getSqlPort());
        obproxyServer.setExporterPort(serverEntity.getExporterPort());
        obproxyServer.setRpcPort(serverEntity.getRpcPort());
        obproxyServer.setRunPath(serverEntity.getRunPath());
        obproxyServer.setVersion(serverEntity.getVersion());
        obproxyServer.setStatus(serverEntity.getStatus());
        obproxyServer.setOperateStatus(serverEntity.getOperateStatus());
        // A server counts as offline both when its load-balancer status is OFFLINE and while it is
        // being brought online (ONLINE_SETTING).
        obproxyServer.setOffline(ObproxyLBStatus.OFFLINE.equals(serverEntity.getLbStatus()) ||
            ObproxyLBStatus.ONLINE_SETTING.equals(serverEntity.getLbStatus()));

        // Per-server task and status lookups run for every server of every cluster mapped.
        Optional<Long> operatingTask = obproxyOperationTaskFinder.findOperatingTask(obproxyServer);
        operatingTask.ifPresent(obproxyServer::setOperatingTaskInstanceId);

        // The analyzer may return nothing, leaving the analysis unset.
        Optional<StatusAnalysis> statusAnalysis = obproxyStatusAnalysisService.analyzeStatus(obproxyServer);
        statusAnalysis.ifPresent(obproxyServer::setStatusAnalysis);

        return obproxyServer;
    }

    /**
     * Builds a link model from the link and its OB cluster overview. A missing overview logs a
     * warning and returns null so the caller filters the link out. Connections stay 0 unless both
     * the property and the flag allow a metric query.
     */
    private ObLink mapToModel(ObLinkEntity obLinkEntity, ObClusterOverview obCluster, boolean withObConnections) {
        if (null == obLinkEntity) {
            return null;
        }
        if (null == obCluster) {
            log.warn("Obproxy linked ob cluster not found, clusterName:{}, obClusterId:{}",
                    obLinkEntity.getObClusterName(), obLinkEntity.getObClusterId());
            return null;
        }
        ObLink obLink = new ObLink();
        obLink.setClusterName(obLinkEntity.getObClusterName());
        obLink.setObClusterId(obLinkEntity.getObClusterId());
        obLink.setUsername(obLinkEntity.getUsername());
        obLink.setClusterId(obCluster.getId());
        obLink.setClusterType(obCluster.getType());
        obLink.setStatus(obCluster.getStatus());
        obLink.setVersion(obCluster.getObVersion());
        List<String> metrics = new ArrayList<>();
        metrics.add("current_session_server");
        // Labels restrict the query to this proxy cluster and OB cluster, and grouping by the same
        // two labels gives one series for the pair.
        List<OcpPrometheusLabel> labels = new ArrayList<>();
        labels.add(new OcpPrometheusLabel("obproxy_cluster_id",
                String.valueOf(obLinkEntity.getObproxyCluster().getId())));
        labels.add(new OcpPrometheusLabel("cluster", obLinkEntity.getObClusterName()));
        List<String> groupByLabels = new ArrayList<>();
        groupByLabels.add("obproxy_cluster_id");
        groupByLabels.add("cluster");
        OffsetDateTime now = OffsetDateTime.now();
        // Queries the last ten minutes at one-unit interval and step.
        OffsetDateTime tenMinutesAgo = now.minusMinutes(10);
        double connections = 0;
        // Both the global property and the caller's flag must be true; list views pass false, so
        // they never query metrics.
        if (propertyManager.getQueryWithObConnections() && withObConnections) {
            MetricQueryParams param = MetricQueryParams.builder()
                    .metrics(metrics)
                    .startTime(tenMinutesAgo)
                    .endTime(now)
                    .interval(1L)
                    .minStep(1L)
                    .prometheusLabels(labels)
                    .groupBy(groupByLabels)
                    .build();

            List<MetricValues> result = metricService.queryMetrics(param);
            if (!result.isEmpty()) {
                // Sorts by timestamp, newest first, so the first element holds the most recent
                // session count.
                result.sort((r1, r2) -> (int) (r2.getTimestamp() - r1.getTimestamp()));
                connections = (Double) result.get(0).get("current_session_server");
            }
        }
        obLink.setConnections(connections);
        return obLink;
    }

    /**
     * Sets the status unconditionally, without checking the former state or the operate status; a
     * null status is stored as given.
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateObproxyStatus(Long serverId, ObproxyServerStatus status) {
        ObproxyServerEntity serverEntity = nullSafeGetServer(serverId);
        serverEntity.setStatus(status);
        obproxyServerRepository.saveAndFlush(serverEntity);
    }

    /**
     * Removes the given servers from their cluster. All ids must belong to the cluster of the
     * first id and the list must not be empty, because the cluster is found through the first id
     * and ids outside it are ignored. Returns the updated cluster, or null when the cluster itself
     * is deleted.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public ObproxyClusterEntity removeServerFromCluster(List<Long> serverIds, boolean needDeleteObproxyCluster) {
        // An empty list throws IndexOutOfBoundsException here.
        Long serverId = serverIds.get(0);
        ObproxyServerEntity serverEntity = obproxyDaoManager.nullSafeGetServer(serverId);
        ObproxyClusterEntity clusterEntity = serverEntity.getCluster();
        Set<ObproxyServerEntity> allServers = clusterEntity.getServers();
        // Works on a copy so that the emptiness check below does not change the entity's own
        // server set.
        Set<ObproxyServerEntity> serversToRemove =
            allServers.stream().filter(e -> serverIds.contains(e.getId())).collect(Collectors.toSet());
        Set<ObproxyServerEntity> servers = new HashSet<>(allServers);
        servers.removeAll(serversToRemove);
        // The cluster is deleted only if the caller allows it and no server would remain; the
        // server rows are not removed by this branch itself.
        if (needDeleteObproxyCluster && servers.isEmpty()) {
            log.info("all obproxy servers are deleted, delete obproxy cluster {}", clusterEntity.getId());
            deleteObproxyCluster(clusterEntity.getId());
            return null;
        }
        // Servers are removed from the managed set and deleted explicitly so the in-memory
        // collection and the table agree.
        allServers.removeAll(serversToRemove);
        log.info("obproxy servers to remove: {}", serversToRemove.stream().map(
            ObproxyServerEntity::getId).collect(Collectors.toSet()));
        obproxyServerRepository.deleteAll(serversToRemove);
        clusterEntity.setServers(allServers);
        // Recomputes the cluster's version fields from the remaining servers before saving.
        ObproxyVersionUtils.updateVersionMessageForProxyCluster(clusterEntity);
        ObproxyClusterEntity updated = obproxyClusterRepository.saveAndFlush(clusterEntity);
        // Reloads the entity after the flush so the returned object reflects the database.
        entityManager.refresh(updated);
        return updated;
    }

    /**
     * Deletes a proxy cluster and its dependents: credentials, parameter changes, parameters, the
     * cluster row, organization resource, tags and system users. It is not transactional itself,
     * so atomicity depends on the caller's transaction.
     */
    @Override
    public void deleteObproxyCluster(Long obproxyClusterId) {
        ObproxyClusterEntity cluster = obproxyDaoManager.nullSafeGetCluster(obproxyClusterId);
        // Credentials are found by the cluster name, so the name must be read before the cluster
        // row is deleted.
        List<Credential> credentials =
            credentialService.listCredentials(SearchCredentialParam.odp(cluster.getName()));
        List<Long> credentialIds = credentials.stream().map(Credential::getId).collect(Collectors.toList());
        credentialService.batchDeleteCredential(
            DeleteCredentialParam.builder().credentialIdList(credentialIds).build());
        // Parameter changes are deleted before parameters, and both before the cluster row.
        obproxyParameterChangeRepository.deleteAllByObproxyClusterId(obproxyClusterId);
        obproxyParameterRepository.deleteAllByObproxyClusterId(obproxyClusterId);
        // The delete event carries the loaded entity and is published before the row is removed,
        // so listeners can still read the cluster.
        applicationEventPublisher.publishEvent(DeleteObProxyClusterEvent.source(cluster));
        obproxyClusterRepository.deleteById(obproxyClusterId);
        organizationService.deleteResource(ResourceType.OBPROXY, obproxyClusterId);
        tagService.deleteAllByResourceIdAndType(obproxyClusterId, TagResourceType.OBPROXY_CLUSTER);
        obproxySysUserRepository.deleteAllByClusterId(obproxyClusterId);
    }

    private List<ObproxyCluster> listObproxyClustersWithAuthorization(String name, String obClusterName,
                                                                      List<ObproxyClusterStatus> statusList,
                                                                      List<Long> tagIds) {

        // Null filters become empty strings before they reach the repository query.
        String nameNotNull = Optional.ofNullable(name).orElse(StringUtils.EMPTY);
        String obclusterNameNotNull = Optional.ofNullable(obClusterName).orElse(StringUtils.EMPTY);
        // Status filtering needs the derived cluster status, so every matching cluster is fully
        // mapped before filtering; an empty or null status list keeps all.
        List<ObproxyCluster> allObproxyClusters = obproxyClusterRepository
            .findByNameOrConnectableObclusterName(nameNotNull, obclusterNameNotNull)
            .stream()
            .map(odp -> mapToModel(odp, false))
            .filter(cluster -> CollectionUtils.isEmpty(statusList) || statusList.contains(
                cluster.getClusterStatus()))
            .collect(Collectors.toList());
        // Permission filtering happens after the status filter and before the tag filter.
        allObproxyClusters = resourceFilterHelper.getAccessibleResources("OBPROXY:READ", allObproxyClusters,
                ObproxyCluster::getId);
        // With tag ids, only clusters mapped to at least one of those tags are kept; an empty or
        // null list skips tag filtering.
        if (CollectionUtils.isNotEmpty(tagIds)) {
            List<TagResourceMapping> mappingList = tagService
                .findTagMappingByTagIdsAndResourceType(tagIds, TagResourceType.OBPROXY_CLUSTER);
            List<Long> proxyClusterIds =
                mappingList.stream().map(TagResourceMapping::getResourceId).collect(Collectors.toList());
            allObproxyClusters = allObproxyClusters.stream()
                .filter(proxy -> proxyClusterIds.contains(proxy.getId())).collect(Collectors.toList());
        }
        attachTags(allObproxyClusters);
        return allObproxyClusters;
    }

    /**
     * Deletes one link identified by proxy cluster, OB cluster name and OB cluster id, after the
     * same RS_LIST check as the bulk variant. It neither mirrors the delete in multi-cluster mode
     * nor publishes an event; callers do that.
     */
    private void deleteObLink(Long obproxyClusterId, String obClusterName, Long obClusterId) {
        ObproxyClusterEntity clusterEntity = obproxyDaoManager.nullSafeGetCluster(obproxyClusterId);
        ExceptionUtils.unExpected(ObproxyWorkMode.RS_LIST != clusterEntity.getWorkMode(),
            "can not delete ob link", "obproxy work mode is RS_LIST");

        obLinkRepository.deleteByObproxyClusterAndObClusterNameAndObClusterId(obproxyClusterId, obClusterName, obClusterId);
    }

    /**
     * Single-cluster wrapper over the batch tag attach.
     */
    private void attachTag(ObproxyCluster obproxyCluster) {
        attachTags(Arrays.asList(obproxyCluster));
    }

    /**
     * Fetches tag mappings for all clusters in one call and sets each cluster's tag list. With no
     * mappings at all, tags are left untouched; a cluster missing from the map gets null.
     */
    private void attachTags(List<ObproxyCluster> allObproxyClusters) {
        List<Long> proxyIds = allObproxyClusters.stream()
            .map(ObproxyCluster::getId).collect(Collectors.toList());
        List<TagResourceMapping> mappingList = tagService.findTagMappingByResourceIdAndType(proxyIds,
            TagResourceType.OBPROXY_CLUSTER);
        if (CollectionUtils.isEmpty(mappingList)) {
            return;
        }
        Map<Long, List<Tag>> resourceId2TagsMap = TagHelper.getResourceId2TagsMap(mappingList);
        for (ObproxyCluster obproxyCluster : allObproxyClusters) {
            List<Tag> tags = resourceId2TagsMap.get(obproxyCluster.getId());
            obproxyCluster.setTags(tags);
        }
    }

    /**
     * Maps every proxy cluster with no permission, status or tag filtering and without connection
     * counts.
     */
    public List<ObproxyCluster> listOverviewObproxy() {
        return obproxyClusterRepository.findAll().stream()
                .map(odp -> mapToModel(odp, false))
                .collect(Collectors.toList());
    }

    /**
     * Applies tag and untag requests in that order, then returns the full model, which includes
     * connection counts and tags.
     */
    @Transactional
    public ObproxyCluster tagResource(Long id, List<ResourceTagRequest> requests) {
        List<Long> tagIds = TagHelper.getTagIds(requests, TagResourceAction.TAG);
        List<Long> unTagIds = TagHelper.getTagIds(requests, TagResourceAction.UNTAG);
        // If the same tag id is in both lists it is tagged and then untagged, so it ends up
        // removed.
        tagService.doTag(tagIds, id, TagResourceType.OBPROXY_CLUSTER);
        tagService.unTag(unTagIds, id, TagResourceType.OBPROXY_CLUSTER);
        return getObproxyCluster(id);
    }

    /**
     * Moves the cluster from UNLOCK to LOCK. Validate.isTrue throws IllegalArgumentException if it
     * is not currently UNLOCK, so locking an already locked cluster fails.
     */
    @Transactional
    public void lockObproxyCluster(Long clusterId) {
        ObproxyClusterEntity obproxyClusterEntity = nullSafeGetCluster(clusterId);
        Validate.isTrue(obproxyClusterEntity.getStatus() == ObproxyClusterLockStatus.UNLOCK,
                "current obproxy cluster status is %s", obproxyClusterEntity.getStatus());
        obproxyDaoManager.updateObproxyClusterLockStatus(clusterId, ObproxyClusterLockStatus.LOCK);
    }

    /**
     * Reverse of locking: requires LOCK and sets UNLOCK, failing with IllegalArgumentException
     * otherwise.
     */
    @Transactional
    public void unlockObproxyCluster(Long clusterId) {
        ObproxyClusterEntity obproxyClusterEntity = nullSafeGetCluster(clusterId);
        Validate.isTrue(obproxyClusterEntity.getStatus() == ObproxyClusterLockStatus.LOCK,
                "current obproxy cluster status is %s", obproxyClusterEntity.getStatus());
        obproxyDaoManager.updateObproxyClusterLockStatus(clusterId, ObproxyClusterLockStatus.UNLOCK);
    }

    /**
     * Saves and flushes right away, so database constraint errors surface at this call.
     */
    public ObproxyClusterEntity saveObproxyCluster(ObproxyClusterEntity obproxyClusterEntity) {
        return obproxyClusterRepository.saveAndFlush(obproxyClusterEntity);
    }

    /**
     * Builds a prompt payload from the user's content and the cluster's name, highest version,
     * status and status analysis, then returns the scenario analyzer's server-sent event stream.
     */
    public Flux<ServerSentEvent<String>> analyzeObProxyClusterStatus(Long clusterId, ObProxyStatusAnalyzeParam param) {
        ObproxyClusterEntity obproxyCluster = obproxyDaoManager.nullSafeGetCluster(clusterId);
        ObProxyStatusPromptPayload payload = new ObProxyStatusPromptPayload(param.getContent());
        payload.setObproxyClusterName(obproxyCluster.getName());
        payload.setObproxyClusterVersion(obproxyCluster.getMaxVersion());
        // Status is computed directly from the entity, without mapping the full model.
        ObproxyClusterStatus status = ObproxyOperationHelper.getObProxyClusterStatus(obproxyCluster);
        StatusAnalysis statusAnalysis = null;
        if (status == ObproxyClusterStatus.UNAVAILABLE) {
            statusAnalysis = buildStatusAnalysis("ocp.ops.status-analysis.obproxy-cluster.unavailable.reason",
                    "ocp.ops.status-analysis.obproxy-cluster.unavailable.action");
        } else if (status == ObproxyClusterStatus.NODE_CRASH) {
            statusAnalysis = buildStatusAnalysis("ocp.ops.status-analysis.obproxy-cluster.node-crash.reason",
                    "ocp.ops.status-analysis.obproxy-cluster.node-crash.action");
        }
        // Status must be non-null here, since name() is called on it.
        payload.setCurrentStatus(status.name());
        // Diagnosis fields are filled only for UNAVAILABLE and NODE_CRASH; buildStatusAnalysis
        // sets only reason and action, so diagnosis type and content are taken from whatever the
        // built object holds.
        if (statusAnalysis != null) {
            payload.setExceptionType(statusAnalysis.getDiagnosisType());
            payload.setReason(statusAnalysis.getReason());
            payload.setSolution(statusAnalysis.getAction());
            payload.setDiagnosisMessage(JsonUtils.toJsonString(statusAnalysis.getDiagnosisContent()));
        }
        return this.scenarioAnalyzer.analyze(payload);
    }

}
