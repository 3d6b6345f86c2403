/*
 * Builds obproxy startup option strings, starts and restarts obproxy processes and their daemon
 * script on hosts, and checks proxyro user connectivity and the obproxy/OB cluster relation graph.
 * Start paths resolve an install path, prepare directories through ObproxyHostOperationService and
 * then launch with a comma-joined key=value option string. That string is assembled from built-in
 * defaults, stored startup parameters and work-mode options, in that order, so later writes
 * replace earlier ones. Proxyro checks fan out over obproxyOpsExecutor, and worker threads write
 * into shared copy-on-write lists. The relation walk alternates between obproxy clusters and OB
 * clusters until neither queue has unvisited entries.
 */
package com.veldevel.ocp.obproxyops.internal;

import com.google.common.collect.Lists;
import com.veldevel.ocp.common.trace.TraceDecorator;
import com.veldevel.ocp.common.util.IPUtils;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.configurl.dao.ObClusterMapper;
import com.veldevel.ocp.core.configurl.model.RootServerInfo;
import com.veldevel.ocp.core.configurl.model.RootServerInfoV2;
import com.veldevel.ocp.core.constant.OcpConstant;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObLinkEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.model.credential.ValidationResult;
import com.veldevel.ocp.core.model.ob.RootServer;
import com.veldevel.ocp.core.model.obproxy.CheckObLinkResult;
import com.veldevel.ocp.core.model.obproxy.ObLink;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.core.thread.decorator.AuthDecorator;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.ha.maz.OcpMultiAzoneService;
import com.veldevel.ocp.ha.maz.model.OcpAzone;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.obops.cluster.util.ClusterMapper;
import com.veldevel.ocp.obproxyops.ObproxyOperationManager;
import com.veldevel.ocp.obproxyops.ObproxyService;
import com.veldevel.ocp.obproxyops.internal.util.McObProxyAdapterImpl;
import com.veldevel.ocp.obproxyops.model.ProxyroRelationResource;
import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.ObJdbcCredentialProperty;
import com.veldevel.ocp.service.credential.param.ValidateCredentialParam;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;
import com.veldevel.ocp.service.obproxy.ObproxyOperationHelper;
import com.veldevel.ocp.service.obproxy.ObproxySysUserService;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ObproxyOperationManagerImpl implements ObproxyOperationManager {

    /**
     * Name of the built-in script that startObproxyd downloads to the host before launching the
     * daemon.
     */
    private static final String OBPROXYD_BUILT_IN_FILE_NAME = "obproxyd.sh";

    /**
     * Version threshold for enable_full_username; only formatted versions strictly after it get
     * the option.
     */
    private static final String FULL_USERNAME_VERSION = "3.2.2";

    @Autowired
    private ObproxyHostOperationService obproxyHostOperationService;

    @Autowired
    private HostOperationService hostOperationService;

    @Autowired
    private ObproxyParameterServiceImpl obproxyParameterService;

    @Autowired
    private ObAccessorFactory obAccessorFactory;

    @Autowired
    private CredentialService credentialService;

    @Autowired
    private OcpClusterProperty ocpClusterProperty;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private ObproxyService obproxyService;

    /**
     * Pool that runs one proxyro connection check per OB cluster in parallel.
     */
    @Autowired
    @Qualifier("obproxyOpsExecutor")
    private ThreadPoolTaskExecutor obproxyOpsExecutor;

    @Autowired
    private McObProxyAdapterImpl mcObProxyAdapter;

    /**
     * Prepares directories through the upgrade variant; prepareDirectories below uses the install
     * variant with the same path, run path and user arguments.
     */
    public void prepareEtc(Long hostId, ObproxyServerEntity obproxyServer) {
        obproxyHostOperationService.obproxyUpgradePrepareDirectories(hostId, obproxyServer.getInstallPath(),
                obproxyServer.getRunPath(), obproxyServer.getRunUser());
    }

    public void prepareDirectories(Long hostId, ObproxyServerEntity obproxyServer) {
        obproxyHostOperationService.obproxyInstallPrepareDirectories(hostId, obproxyServer.getInstallPath(),
                obproxyServer.getRunPath(), obproxyServer.getRunUser());
    }

    /**
     * Starts with the server's SQL port and the given name; restartObproxy passes null for both
     * and reuses the same path.
     */
    public void startObproxy(long hostId, @Nullable String obproxyName, ObproxyServerEntity obproxyServer,
            @Nullable String optionString) {
        startObproxy0(
                hostId, obproxyName, obproxyServer.getSqlPort(), obproxyServer.getInstallPath(), obproxyServer
                        .getRunPath(),
                obproxyServer.getRunUser(), optionString);
    }

    /**
     * Option string for a restart normally comes from buildRestartObproxyOptionString, which
     * carries only the RS-list keys.
     */
    public void restartObproxy(
            long hostId, ObproxyServerEntity obproxyServer,
            @Nullable String optionString) {
        startObproxy0(hostId, null, null, obproxyServer.getInstallPath(),
                obproxyServer.getRunPath(), obproxyServer.getRunUser(), optionString);
    }

    public void startObproxyd(long hostId, String obproxyName, ObproxyServerEntity obproxyServer) {
        String obproxyInstallPath = obproxyServer.getInstallPath();
        // An entity without an install path falls back to the host's default obproxy install path.
        if (StringUtils.isEmpty(obproxyInstallPath)) {
            obproxyInstallPath = obproxyHostOperationService.getObproxyInstallPath(hostId);
        }
        // The script is downloaded to the host on every call, and its host-side path is handed to
        // the start command.
        String obproxydFilePath = hostOperationService.downloadBuiltInFile(hostId, OBPROXYD_BUILT_IN_FILE_NAME);
        obproxyHostOperationService.startObproxyd(
                hostId, obproxyInstallPath, obproxydFilePath, obproxyName, obproxyServer);
    }

    /**
     * Produces only rootservice_cluster_name, rootservice_list and an empty
     * obproxy_config_server_url, so the cluster must have exactly one ob link or
     * setRsListStartOption rejects it.
     */
    public String buildRestartObproxyOptionString(ObproxyClusterEntity clusterEntity) {
        Map<String, String> startupOptions = new HashMap<>();
        setRsListStartOption(startupOptions, clusterEntity);
        // Entries are joined from a HashMap, so key order in the output is unspecified; two
        // entries give something like "a=1,b=2" with values left unquoted.
        return startupOptions.entrySet().stream().map(this::buildKvPair).collect(Collectors.joining(","));
    }

    /**
     * Exporter port must be set on the server entity, since its toString() is called without a
     * null check.
     */
    public String buildStartObproxyOptionString(ObproxyClusterEntity clusterEntity, ObproxyServerEntity serverEntity) {
        Long hostId = serverEntity.getHostId();
        Integer exporterPort = serverEntity.getExporterPort();
        String version = serverEntity.getVersion();
        Set<ObproxyParameterEntity> startupParamEntities =
                obproxyParameterService.getStartupParameters(clusterEntity.getId());
        Map<String, String> startupOptions = new HashMap<>();

        // The azone is looked up once and reused for proxy_idc_name and for the config URL in
        // CONFIG_URL and OB_SHARDING modes.
        OcpMultiAzoneService multiAzoneService = BeanUtils.getBean(OcpMultiAzoneService.class);
        Optional<OcpAzone> azone = multiAzoneService.getOcpAzoneByHostId(hostId);
        azone.ifPresent(ocpAzone -> startupOptions.put("proxy_idc_name", ocpAzone.name));

        startupOptions.put("prometheus_listen_port", exporterPort.toString());
        Integer rpcPort = serverEntity.getRpcPort();
        // rpc_listen_port is added only when the server has an RPC port and its version is after
        // 4.3.0; a 4.2 server with a port set gets no such key.
        if (rpcPort != null && ObSdkUtils.versionAfter(version, "4.3.0")) {
            startupOptions.put("rpc_listen_port", rpcPort.toString());
        }
        startupOptions.put("enable_metadb_used", "false");
        startupOptions.put("enable_strict_kernel_release", "false");
        startupOptions.put("enable_proxy_scramble", "true");
        // Fixed defaults written before stored parameters, so any stored parameter with the same
        // name replaces them.
        startupOptions.put("proxy_mem_limited", "2G");
        startupOptions.put("log_dir_size_threshold", "10G");
        startupOptions.put("prometheus_sync_interval", "1s");
        startupOptions.put("skip_proxy_sys_private_check", "true");
        // set rpc fd keep alive time to 5s for observer side
        startupOptions.put("sock_option_flag_out", "3");
        startupOptions.put("server_tcp_keepidle", "5");
        startupOptions.put("server_tcp_keepintvl", "5");
        startupOptions.put("server_tcp_keepcnt", "2");
        // set rpc fd keep alive time to 5s for client side
        startupOptions.put("client_sock_option_flag_out", "3");
        startupOptions.put("client_tcp_keepidle", "5");
        startupOptions.put("client_tcp_keepintvl", "5");
        startupOptions.put("client_tcp_keepcnt", "2");
        // The version is formatted before comparing, and only versions after 3.2.2 enable full
        // usernames; exactly 3.2.2 does not.
        if (ObSdkUtils.versionAfter(ObproxySysUserService.fmtObproxyVersion(version), FULL_USERNAME_VERSION)) {
            startupOptions.put("enable_full_username", "true");
        }

        // Stored startup parameters are applied after the built-in defaults, oldest version first, so
        // the newest stored value replaces a default with the same name. The work-mode options and
        // ip_listen_mode are written afterwards and replace stored values for those keys.
        startupParamEntities.stream().sorted(Comparator.comparing(ObproxyParameterEntity::getVersion))
                .forEach(entity -> startupOptions.put(entity.getName(), entity.getValue()));
        log.info("obproxy work mode={}", clusterEntity.getWorkMode());
        // Work-mode options are written after stored parameters; for example RS_LIST always ends
        // with an empty obproxy_config_server_url even if a stored parameter set one.
        switch (clusterEntity.getWorkMode()) {
            case RS_LIST:
                setRsListStartOption(startupOptions, clusterEntity);
                break;
            case CONFIG_URL:
                // config_server_url
                startupOptions.put("obproxy_config_server_url", obproxyService.getObproxyConfigUrl(
                        clusterEntity, azone));
                break;
            case OB_SHARDING:
                setObShardingStartOption(startupOptions, clusterEntity, azone);
                break;
            // Other work modes add no extra keys, leaving the defaults and stored parameters as
            // they are.
            default:
                break;
        }
        // ip_listen_mode is always written last, 2 for an IPv6 server address and 1 otherwise,
        // replacing any stored value.
        if (IPUtils.isIPV6(serverEntity.getIp())) {
            startupOptions.put("ip_listen_mode", "2");
        } else {
            startupOptions.put("ip_listen_mode", "1");
        }
        return startupOptions.entrySet().stream().map(this::buildKvPair).collect(Collectors.joining(","));
    }

    /**
     * An empty cluster list yields successful=true with both lists empty; successful is false as
     * soon as any cluster lands in failedList.
     */
    @Override
    public CheckObLinkResult<ClusterInfo> checkProxyroConnection(String password, List<ObClusterEntity> clusters) {
        // Copy-on-write lists because several pool threads add to them concurrently.
        List<ClusterInfo> successList = Lists.newCopyOnWriteArrayList();
        List<ClusterInfo> failedList = Lists.newCopyOnWriteArrayList();
        List<Future<?>> futures = Lists.newArrayList();
        clusters.forEach(cluster -> futures.add(obproxyOpsExecutor.submit(decorate(() -> checkProxyroConnection(
                password, cluster, successList, failedList)))));
        // Each future gets its own 10-second wait, taken in sequence, so with three slow clusters
        // the total wait can reach about 30 seconds.
        for (Future<?> future : futures) {
            try {
                future.get(10, TimeUnit.SECONDS);
            } catch (Exception ex) {
                // A timeout, or an exception thrown inside a task such as the missing-sys-tenant
                // NotFoundException, is logged and passed to ExceptionUtils.unExpected with a
                // false condition.
                log.warn("Failed to check proxyro connection! errMsg:{}, cause:", ex.getMessage(), ex);
                ExceptionUtils.unExpected(false, ErrorCodes.COMMON_UNEXPECTED, ex.getMessage(), ex.getCause());
            }
        }
        return CheckObLinkResult.<ClusterInfo>builder()
                .successful(failedList.isEmpty())
                .successList(successList)
                .failedList(failedList)
                .build();
    }

    /**
     * TraceDecorator wraps the task first and AuthDecorator wraps that result, so the auth wrapper
     * is the outermost one when the pool runs it.
     */
    private Runnable decorate(Runnable runnable) {
        return new AuthDecorator().decorate(new TraceDecorator().decorate(runnable));
    }

    /**
     * Puts the cluster into exactly one of the two lists, except when no sys tenant exists, where
     * it throws and adds to neither.
     */
    private void checkProxyroConnection(
            String password, ObClusterEntity cluster, List<ClusterInfo> successList, List<ClusterInfo> failedList) {
        ClusterInfo clusterInfo = new ClusterInfo();
        clusterInfo.setId(cluster.getId());
        clusterInfo.setName(cluster.getName());
        clusterInfo.setObClusterId(cluster.getObClusterId());
        log.info("Begin to check proxyro connection, clusterName:{}", clusterInfo.getName());
        List<ObTenantEntity> tenants = cluster.getTenants();
        // The sys tenant is required because the accessor and the credential check both target it.
        ObTenantEntity tenant = tenants.stream().filter(t -> "sys".equals(t.getName()))
                .findFirst()
                .orElseThrow(() -> new NotFoundException(ErrorCodes.OB_TENANT_NAME_NOT_FOUND, cluster.getName(),
                        "sys"));

        ObAccessor obAccessor;
        try {
            // A failure to create the accessor counts as a failed check rather than an error for
            // the whole batch.
            obAccessor = obAccessorFactory.createObAccessor(tenant);
        } catch (Exception ex) {
            log.warn("Failed to create ob accessor of tenant {}", tenant.getName(), ex);
            failedList.add(clusterInfo);
            return;
        }
        // The proxyro user must already exist in the cluster; absence counts as failure without
        // trying the password.
        Optional<String> proxyroUser = obAccessor.user().listUsernames().stream()
                .filter(username -> "proxyro".equals(username))
                .findFirst();
        if (!proxyroUser.isPresent()) {
            // proxyro user is not present in cluster
            failedList.add(clusterInfo);
            return;
        }
        ValidateCredentialParam request = new ValidateCredentialParam();
        request.setTargetType(AccessTargetType.OB);
        request.setObJdbcCredentialProperty(ObJdbcCredentialProperty.builder()
                .password(password)
                .tenantName(tenant.getName())
                .clusterName(clusterInfo.getName())
                .username("proxyro")
                .clusterId(clusterInfo.getId())
                .tenantId(tenant.getId())
                .build());
        // The given password is validated as the proxyro user of the sys tenant; zero validation
        // failures means success, any positive count means failure.
        ValidationResult result = credentialService.validateCredential(request);
        int failure = result.getNumberOfFailure();
        if (failure == 0) {
            successList.add(clusterInfo);
        } else {
            failedList.add(clusterInfo);
        }
        log.info("Success to check proxyro connection, clusterName:{}, result:{}", clusterInfo.getName(), result);
    }

    /**
     * Each obproxy cluster must be EMPTY or RUNNING; the first other status triggers the require
     * with that cluster's name and status, and an empty list passes.
     */
    public void checkObproxyClusterRunning(List<ObproxyCluster> obproxyClusterList) {
        for (ObproxyCluster obproxyCluster : obproxyClusterList) {
            ExceptionUtils.require(ObproxyClusterStatus.EMPTY.equals(obproxyCluster.getClusterStatus())
                            || ObproxyClusterStatus.RUNNING.equals(obproxyCluster.getClusterStatus()),
                    ErrorCodes.OBPROXY_CLUSTER_STATUS_NOT_VALID,
                    obproxyCluster.getName(), obproxyCluster.getClusterStatus());
        }
    }

    /**
     * Stricter than the obproxy check: only RUNNING is accepted for OB clusters.
     */
    public void checkObClusterRunning(List<ClusterInfo> obClusterList) {
        for (ClusterInfo clusterInfo : obClusterList) {
            ExceptionUtils.require(ObClusterStatus.RUNNING.equals(clusterInfo.getStatus()),
                    ErrorCodes.OB_CLUSTER_STATUS_NOT_VALID,
                    clusterInfo.getName(), clusterInfo.getStatus());
        }
    }

    /**
     * get proxyro relation. include obCluster to obproxyclustes, obproxyCluster to obcluster
     *
     * @return ProxyroRelationResource
     */
    public ProxyroRelationResource getProxyroRelations(ObproxyCluster obproxyCluster) {
        // Breadth-first walk over the bipartite graph of obproxy clusters and OB clusters; for
        // example, starting at P1 linked to C1, where C1 is served by P1 and P2, the result holds
        // P1, then C1, then P2.
        Queue<ObproxyCluster> obproxyQueue = new LinkedList<>();
        Queue<ClusterInfo> obQueue = new LinkedList<>();

        // Visited sets use the comparators below, so two entries with equal ids (and equal or
        // missing OCP cluster ids) count as the same node.
        Set<ObproxyCluster> visitedObproxy = new TreeSet<>(new ObproxyClusterComparator());
        Set<ClusterInfo> visitedOb = new TreeSet<>(new ObClusterComparator());

        obproxyQueue.offer(obproxyCluster);
        // Nodes are marked visited when enqueued, not when polled, so related-node lookups already
        // skip anything waiting in a queue.
        visitedObproxy.add(obproxyCluster);

        ProxyroRelationResource relationResource = ProxyroRelationResource.builder().build();

        while (!obproxyQueue.isEmpty() || !obQueue.isEmpty()) {
            while (!obproxyQueue.isEmpty()) {
                ObproxyCluster obproxy = obproxyQueue.poll();
                // Obproxy clusters for which the version helper returns true are still recorded
                // but are not expanded to their OB clusters.
                if (!ObproxyOperationHelper.isAfterObProxy4(obproxy)) {
                    List<ClusterInfo> relatedObClusters = getRelatedObCluster(obproxy, visitedOb);
                    obQueue.addAll(relatedObClusters);
                    visitedOb.addAll(relatedObClusters);
                }
                relationResource.pushObProxyCluster(obproxy);
            }
            while (!obQueue.isEmpty()) {
                ClusterInfo obCluster = obQueue.poll();
                List<ObproxyCluster> relatedObProxyClusters = getRelatedObProxyCluster(obCluster, visitedObproxy);
                obproxyQueue.addAll(relatedObProxyClusters);
                visitedObproxy.addAll(relatedObProxyClusters);

                relationResource.pushObCluster(obCluster);
            }
        }
        return relationResource;
    }

    /**
     * Same root-server lookup as setRsListStartOption, returning only the joined list value; the
     * cluster must have exactly one ob link.
     */
    public String getRsList(ObproxyClusterEntity clusterEntity) {
        ExceptionUtils.unExpected(clusterEntity.getObLinks().size() == 1,
                String.format("obproxy run in rsList mode can only have one obLink, but has %d",
                        clusterEntity.getObLinks().size()));

        ObLinkEntity obLink = clusterEntity.getObLinks().stream()
                .findFirst()
                .get();

        ObClusterMapper clusterMapper = BeanUtils.getBean(ObClusterMapper.class);
        List<String> rootServerJson =
                clusterMapper.selectRootServerByNameAndObClusterId(obLink.getObClusterName(), obLink.getObClusterId());

        // Blank JSON rows are skipped, and every remaining row's root-server list is flattened
        // into one list.
        List<RootServer> rootServers =
                rootServerJson.stream().filter(StringUtils::isNotBlank)
                        .map(RootServerInfoV2::fromRootserverJson)
                        .map(RootServerInfo::getRsList)
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());

        return convertToRootServerListValue(rootServers);
    }

    /**
     * Multi-cluster mode asks the adapter; standalone mode lists obproxy clusters by the OB
     * cluster's name and OB cluster id. Results already visited are dropped.
     */
    private List<ObproxyCluster> getRelatedObProxyCluster(ClusterInfo obCluster, Set<ObproxyCluster> visited) {
        List<ObproxyCluster> obproxyClusterList;
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            // multiCluster mode, query and return ObProxyClustersInfo of ObClusterInfo
            obproxyClusterList = mcObProxyAdapter.getRelatedObProxyCluster(obCluster);
        } else {
            // standalone mode, query obproxy cluster without obconnections
            obproxyClusterList =
                    obproxyService.listObproxyClustersWithoutObConnections(obCluster.getName(),
                            obCluster.getObClusterId());
        }
        return obproxyClusterList.stream()
                .filter(obproxyCluster -> !visited.contains(obproxyCluster))
                .collect(Collectors.toList());
    }

    private List<ClusterInfo> getRelatedObCluster(ObproxyCluster obproxy, Set<ClusterInfo> visited) {
        List<ClusterInfo> clusterInfoList;
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            clusterInfoList = mcObProxyAdapter.getRelatedObCluster(obproxy);
        } else {
            // Standalone mode matches OB clusters by name only, so each distinct link name can
            // yield several cluster entities and all of them are returned.
            List<ObLink> obLinks = obproxy.getObLinks();
            Set<String> clusterNames = obLinks.stream().map(ObLink::getClusterName).collect(Collectors.toSet());
            clusterInfoList = clusterNames.stream()
                    .flatMap(clusterName -> {
                        List<ObClusterEntity> clusters = clusterDaoManager.listClusters(clusterName);
                        return clusters.stream().map(ClusterMapper.INSTANCE::clusterEntityToClusterInfo);
                    })
                    .collect(Collectors.toList());
        }
        return clusterInfoList.stream()
                .filter(cluster -> !visited.contains(cluster))
                .collect(Collectors.toList());
    }

    /**
     * Orders by cluster id, then by OCP cluster id when both sides have one; if either OCP cluster
     * is null and ids match, the two compare as equal.
     */
    private static class ObproxyClusterComparator implements Comparator<ObproxyCluster> {
        @Override
        public int compare(ObproxyCluster a, ObproxyCluster b) {
            if (a.getId() != b.getId()) {
                return Long.compare(a.getId(), b.getId());
            } else {
                if (a.getOcpCluster() != null && b.getOcpCluster() != null) {
                    return Long.compare(a.getOcpCluster().getId(), b.getOcpCluster().getId());
                } else {
                    return 0;
                }
            }
        }
    }

    /**
     * A VPC other than the system VPC supplies its own config server URL; the system VPC takes the
     * address from the multi-azone service for the given azone. An empty result is rejected.
     */
    private String getConfigAddress(ObproxyClusterEntity entity, Optional<OcpAzone> azone) {
        VpcEntity vpc = entity.getVpc();
        String configAddress;
        if (!OcpConstant.SYSTEM_VPC_ID.equals(vpc.getId())) {
            // user specifies
            configAddress = vpc.getConfigServerUrl();
        } else {
            // OCP supplies
            configAddress =
                    BeanUtils.getBean(OcpMultiAzoneService.class).getConfigAddress(azone);
        }
        ExceptionUtils.unExpected(StringUtils.isNotEmpty(configAddress),
                ErrorCodes.COMMON_UNEXPECTED,
                "configAddress is empty",
                configAddress);
        return configAddress;
    }

    /**
     * Directories are prepared before every start, including restarts, so a missing run directory
     * is recreated before launch.
     */
    private void startObproxy0(
            Long hostId, String name, Integer sqlPort, String installPath, String runPath, String runUser,
            String optionString) {
        String obproxyInstallPath = installPath;
        if (StringUtils.isEmpty(obproxyInstallPath)) {
            obproxyInstallPath = obproxyHostOperationService.getObproxyInstallPath(hostId);
        }
        obproxyHostOperationService.obproxyInstallPrepareDirectories(hostId, obproxyInstallPath, runPath, runUser);
        obproxyHostOperationService
                .startObproxy(hostId, obproxyInstallPath, runPath, runUser, name, sqlPort, optionString);
    }

    /**
     * Requires exactly one ob link, because only one cluster name and one root-server list can be
     * passed.
     */
    private void setRsListStartOption(Map<String, String> startupOptions, ObproxyClusterEntity clusterEntity) {
        ExceptionUtils.unExpected(clusterEntity.getObLinks().size() == 1,
                String.format("obproxy run in rsList mode can only have one obLink, but has %d",
                        clusterEntity.getObLinks().size()));

        ObLinkEntity obLink = clusterEntity.getObLinks().stream()
                .findFirst()
                .get();

        ObClusterMapper clusterMapper = BeanUtils.getBean(ObClusterMapper.class);
        List<String> rootServerJson =
                clusterMapper.selectRootServerByNameAndObClusterId(obLink.getObClusterName(), obLink.getObClusterId());

        List<RootServer> rootServers =
                rootServerJson.stream().filter(StringUtils::isNotBlank)
                        .map(RootServerInfoV2::fromRootserverJson)
                        .map(RootServerInfo::getRsList)
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());
        startupOptions
                .put("rootservice_cluster_name", obLink.getObClusterName());
        startupOptions.put("rootservice_list", convertToRootServerListValue(rootServers));
        // clear obproxy_config_server_url
        startupOptions.put("obproxy_config_server_url", "");
    }

    /**
     * Sharding mode needs a config URL plus five feature switches, all written after stored
     * parameters and so replacing them.
     */
    private void setObShardingStartOption(
            Map<String, String> startupOptions, ObproxyClusterEntity clusterEntity,
            Optional<OcpAzone> azone) {
        startupOptions
                .put("obproxy_config_server_url",
                        obproxyService.getObproxyConfigUrl(clusterEntity, azone));
        startupOptions.put("enable_sharding", "true");
        startupOptions.put("enable_shard_authority", "true");
        startupOptions.put("auto_scan_all", "true");
        startupOptions.put("enable_get_rslist_remote", "true");
        startupOptions.put("use_local_dbconfig", "true");
    }

    /**
     * Wraps a value in single quotes, turning abc into 'abc'.
     */
    private String decorateValue(String value) {
        return "'" + value + "'";
    }

    private String buildKvPair(Map.Entry<String, String> entry) {
        return String.format("%s=%s", entry.getKey(), entry.getValue());
    }

    /**
     * Each root server becomes IPUtils.serverName of its IP and SQL port, and entries are joined
     * with ";", so two servers give "A;B"; an empty list gives an empty string.
     */
    private String convertToRootServerListValue(List<RootServer> rootServers) {
        return rootServers.stream()
                .map(rs -> IPUtils.serverName(rs.getSvrIp(), rs.getSql_port()))
                .collect(Collectors.joining(";"));
    }

    /**
     * Same ordering rule as ObproxyClusterComparator, but ids are compared with equals, so a null
     * id on the first argument throws.
     */
    private static class ObClusterComparator implements Comparator<ClusterInfo> {
        @Override
        public int compare(ClusterInfo a, ClusterInfo b) {
            if (!a.getId().equals(b.getId())) {
                return Long.compare(a.getId(), b.getId());
            } else {
                if (a.getOcpCluster() != null && b.getOcpCluster() != null) {
                    return Long.compare(a.getOcpCluster().getId(), b.getOcpCluster().getId());
                } else {
                    return 0;
                }
            }
        }
    }
}
