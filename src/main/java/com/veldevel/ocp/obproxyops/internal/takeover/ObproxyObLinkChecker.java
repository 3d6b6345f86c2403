/*
 * Runs a takeover precheck that finds which OB clusters an obproxy on a host links to and decides
 * whether they match what OCP manages. check first collects the links, from an rslist JSON file
 * under the obproxy's run path in CONFIG_URL mode or from the rootservice_list and
 * rootservice_cluster_name parameters in RS_LIST mode. It then marks each link by whether its root
 * servers resolve to known observers and whether the obproxy cluster records it.
 * updatePreCheckInfo then records failures for mismatched links, a linked meta cluster, a failed
 * proxyro connection and a proxyro password mismatch. Every result lands on the
 * ObproxyHostPrecheckInfo passed in, and multi-cluster mode changes where observers and links are
 * looked up.
 */
package com.veldevel.ocp.obproxyops.internal.takeover;

import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.HashUtils;
import com.veldevel.ocp.common.util.IPUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.common.OcpClusterView;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.mc.operation.McObClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.McObProxyClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObServerRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxySysUserEntity;
import com.veldevel.ocp.core.model.obproxy.CheckObLinkResult;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.obproxy.ObproxyProcessInfoResult;
import com.veldevel.ocp.executor.model.obproxy.ObproxyRsListResult;
import com.veldevel.ocp.executor.model.obproxy.request.ObproxyProcessInfoRequest;
import com.veldevel.ocp.executor.model.process.request.GetRslistFileContentRequest;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.obproxyops.ObproxyOperationManager;
import com.veldevel.ocp.obproxyops.model.ObproxyHostPrecheckInfo;
import com.veldevel.ocp.obproxyops.model.ObproxyHostPrecheckInfo.FailedCause;
import com.veldevel.ocp.obproxyops.model.ObproxyLinkedObCluster;
import com.veldevel.ocp.obproxyops.model.ObproxyLinkedObServer;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.odpsdk.model.OdpObCluster;
import com.veldevel.ocp.odpsdk.model.OdpParameter;
import com.veldevel.ocp.service.obproxy.ObproxySysUserService;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Checks only ever add error messages and clear the passed flag on the info object; nothing here
 * sets it back to true.
 */
@Slf4j
public class ObproxyObLinkChecker extends AbstractObproxyParameterChecker {

    /**
     * Joined as run path + RS_LIST_FILE_RELATIVE_PATH + this name, so a run path of /home/proxy
     * gives /home/proxy/etc/obproxy_rslist_info.json.
     */
    private static final String RS_LIST_JSON_FILE_NAME = "obproxy_rslist_info.json";
    private static final String RS_LIST_FILE_RELATIVE_PATH = "/etc/";

    /**
     * The parent constructor takes the password before the SQL port, the reverse of this
     * constructor's order.
     */
    public ObproxyObLinkChecker(ObproxyClusterEntity obproxyCluster, HostEntity host, Integer sqlPort,
            String passwd) {
        super(obproxyCluster, host, passwd, sqlPort);
    }

    /**
     * initOdpOperator runs before the link search because later steps call odpOperator, both for
     * filtering rslist entries and for reading the obproxy version. The returned value is whatever
     * passed flag the info holds after all steps, so a flag that was already false stays false.
     */
    @Override
    public boolean check(ObproxyHostPrecheckInfo info) {
        initOdpOperator();
        List<ObproxyLinkedObCluster> linkedObClusters = checkLinkedCluster(info);
        updatePreCheckInfo(info, linkedObClusters);
        return info.isPassed();
    }

    /**
     * Folds the per-link flags into two booleans: inOcp fails if any link is unknown to OCP, while
     * inObproxyCluster is only taken from links that are in OCP. With an empty list both stay true
     * and neither mismatch error is added.
     */
    private void updatePreCheckInfo(ObproxyHostPrecheckInfo info, List<ObproxyLinkedObCluster> linkedObClusters) {
        boolean inOcp = true;
        boolean inObproxyCluster = true;
        for (ObproxyLinkedObCluster obLink : linkedObClusters) {
            if (!obLink.isInOcp()) {
                inOcp = false;
            } else {
                if (!obLink.isInObproxyCluster()) {
                    inObproxyCluster = false;
                }
            }
        }
        // if work mode is rslist, and ocp does not match obproxy, raise error
        if (obproxyCluster.getWorkMode() == ObproxyWorkMode.RS_LIST && (!inOcp || !inObproxyCluster)) {

            info.getErrorMessages().add(
                    ObproxyHostPrecheckInfo.ErrorMessage.builder()
                            .message(FailedCause.OBPROXY_RS_LIST_OB_LINKS_NOT_MATCHED.getMessage())
                            .failedCause(FailedCause.OBPROXY_RS_LIST_OB_LINKS_NOT_MATCHED)
                            .build()
            );
            info.setPassed(false);
            // Returning here in RS_LIST mode skips the meta cluster, connection and password
            // checks, so only the rslist mismatch error is reported.
            return;
        }
        // Outside RS_LIST mode only links unknown to OCP fail; a link that OCP knows but the
        // obproxy cluster does not record adds no error.
        if (!inOcp) {
            info.getErrorMessages().add(
                    ObproxyHostPrecheckInfo.ErrorMessage.builder()
                            .message(FailedCause.OB_LINKS_NOT_MATCHED.getMessage())
                            .failedCause(FailedCause.OB_LINKS_NOT_MATCHED)
                            .build()
            );
            info.setPassed(false);
        }

        // check if obLinks has the meta cluster
        PropertyService propertyService = BeanUtils.getBean(PropertyService.class);
        // The meta cluster is detected only by comparing each link's cluster name with this
        // property; the cluster id plays no part.
        String metadbName = propertyService.getProperty("ocp.meta.cluster.name");
        boolean hasMetadb = linkedObClusters.stream().map(ObproxyLinkedObCluster::getClusterName)
                .anyMatch(obClusterName -> StringUtils.equals(obClusterName, metadbName));
        if (hasMetadb) {
            info.getErrorMessages().add(
                    ObproxyHostPrecheckInfo.ErrorMessage.builder()
                            .message(FailedCause.OB_LINKS_HAS_META_CLUSTER.getMessage())
                            .failedCause(FailedCause.OB_LINKS_HAS_META_CLUSTER)
                            .build()
            );
            info.setPassed(false);
        }

        // check linked ob cluster connection
        tryConnectLinkedObCluster(info, linkedObClusters);
        // check proxyro password consistency
        checkProxyroPasswdConsist(info);
    }

    private void tryConnectLinkedObCluster(ObproxyHostPrecheckInfo info,
            List<ObproxyLinkedObCluster> linkedObClusters) {
        // for obproxy v4.0.0 later, skip ob cluster connection
        String obproxyVersionWithBuild = odpOperator.queryBinInfo().getVersionInfo();

        // transform obproxy version from 3.1.1.10-1ee37b38 to 3.1.1
        // transform obproxy version from 3.1.1-1ee37b38 to 3.1.1
        String obproxyVersion = standardizeObproxyVersion(obproxyVersionWithBuild.split("-")[0]);
        // When ObSdkUtils.versionAfter reports the normalized version as after 4.0.0, no
        // connection attempt is made and no error is added.
        if (ObSdkUtils.versionAfter(obproxyVersion, "4.0.0")) {
            return;
        }
        ObproxySysUserService obproxySysUserService = BeanUtils.getBean(ObproxySysUserService.class);
        // The stored proxyro password of this obproxy cluster is the credential tried against
        // every linked cluster.
        ObproxySysUserEntity sysUser = obproxySysUserService.findObproxySysUser(obproxyCluster.getId(), "proxyro");

        List<Long> linkedClusterIds =
                linkedObClusters.stream().map(ObproxyLinkedObCluster::getClusterId).collect(Collectors.toList());
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        // Each link's clusterId is mapped through nullSafeGetCluster; checkLinkedCluster fills
        // clusterId only for links found in OCP.
        List<ObClusterEntity> linkedClusterEntities = linkedClusterIds.stream().map(clusterDaoManager::nullSafeGetCluster)
                .collect(Collectors.toList());

        ObproxyOperationManager obproxyOperationManager = BeanUtils.getBean(ObproxyOperationManager.class);
        // A single combined result comes back for all linked clusters, so one failure adds one
        // error without saying which cluster failed.
        CheckObLinkResult<ClusterInfo> result = obproxyOperationManager
                .checkProxyroConnection(sysUser.getPassword(), linkedClusterEntities);


        if (!result.getSuccessful()) {
            info.getErrorMessages().add(
                    ObproxyHostPrecheckInfo.ErrorMessage.builder()
                            .message(FailedCause.OBPROXY_CLUSTER_PROXYRO_PASSWORD_INVALID.getMessage())
                            .failedCause(FailedCause.OBPROXY_CLUSTER_PROXYRO_PASSWORD_INVALID)
                            .build()
            );
            info.setPassed(false);
        }
    }

    /**
     * Verifies that the proxyro password OCP stores is the one the obproxy uses, comparing its
     * SHA-1 against the obproxy's observer_sys_password parameter values.
     */
    private void checkProxyroPasswdConsist(ObproxyHostPrecheckInfo info) {
        // for obproxy v4.0.0 later, can not check proxyro password consistency,  skip
        String obproxyVersionWithBuild = odpOperator.queryBinInfo().getVersionInfo();
        // transform obproxy version from 3.1.1.10-1ee37b38 to 3.1.1
        // transform obproxy version from 3.1.1-1ee37b38 to 3.1.1
        String obproxyVersion = standardizeObproxyVersion(obproxyVersionWithBuild.split("-")[0]);
        if (ObSdkUtils.versionAfter(obproxyVersion, "4.0.0")) {
            return;
        }

        ObproxySysUserService obproxySysUserService = BeanUtils.getBean(ObproxySysUserService.class);
        ObproxySysUserEntity sysUser = obproxySysUserService.findObproxySysUser(obproxyCluster.getId(), "proxyro");
        String passwordSha1 = HashUtils.sha1(sysUser.getPassword());
        // Every parameter returned for this name pattern is tried; one value equal to the stored
        // password's SHA-1 is enough to pass.
        List<OdpParameter> sysPasswordParameters = odpOperator.listParametersLike("observer_sys_password");
        boolean pass;
        if (CollectionUtils.isNotEmpty(sysPasswordParameters)) {
            pass = sysPasswordParameters.stream().anyMatch(p -> p.getValue().equals(passwordSha1));
        } else {
            // With no such parameter, the check instead requires the stored password to equal the
            // configured default readonly password after legacy decryption, compared in plain
            // text.
            PropertyManager propertyManager = Beans.propertyManager();
            String defaultPasswd = propertyManager.getObProxyReadonlyDefaultPassword();
            pass = StringUtils.equals(Encryptors.ocpLegacy().decrypt(defaultPasswd), sysUser.getPassword());
        }
        if (!pass) {
            info.getErrorMessages().add(
                    ObproxyHostPrecheckInfo.ErrorMessage.builder()
                            .message(FailedCause.OBPROXY_PROXYRO_PASSWORD_NOT_MATCH.getMessage())
                            .failedCause(FailedCause.OBPROXY_PROXYRO_PASSWORD_NOT_MATCH)
                            .build()
            );
            info.setPassed(false);
        }
    }

    /**
     * Builds the link list, marks each link, stores it on the info object and returns the same
     * list for updatePreCheckInfo.
     */
    private List<ObproxyLinkedObCluster> checkLinkedCluster(ObproxyHostPrecheckInfo info) {


        List<ObproxyLinkedObCluster> linkedObClusters = findLinkedObCluster(info);
        // Stops the check through ExceptionUtils.unExpected if findLinkedObCluster hands back
        // null.
        ExceptionUtils.unExpected(linkedObClusters != null, "can not recognize obLinks");
        // Each link starts as matched; the first root server that is missing or belongs to another
        // cluster clears both flags and the break skips the remaining servers.
        for (ObproxyLinkedObCluster obLink : linkedObClusters) {
            obLink.setInOcp(true);
            obLink.setInObproxyCluster(true);
            Long clusterId = null;
            for (ObproxyLinkedObServer rootServer : obLink.getRootServers()) {
                Optional<ObServerEntity> server = findByIpAndSqlPort(obLink,
                        rootServer.getSvrIp(), rootServer.getSqlPort());
                if (!server.isPresent()) {
                    obLink.setInOcp(false);
                    obLink.setInObproxyCluster(false);
                    break;
                } else {
                    // check if root cluster name has changed
                    ObServerEntity serverEntity = server.get();
                    // The observer found by address and port must belong to a cluster whose name
                    // equals the link's name.
                    if (!obLink.getClusterName().equals(serverEntity.getCluster().getName())) {
                        obLink.setInOcp(false);
                        obLink.setInObproxyCluster(false);
                        break;
                    }
                    // check if root cluster obClusterId has changed
                    if (obLink.getObClusterId() != null
                            && !obLink.getObClusterId().equals(serverEntity.getCluster().getObClusterId())) {
                        obLink.setInOcp(false);
                        obLink.setInObproxyCluster(false);
                        break;
                    }
                    // set observer obClusterId
                    obLink.setObClusterId(serverEntity.getCluster().getObClusterId());
                    // clusterId ends as the OCP cluster id of the last matched server.
                    clusterId = server.get().getCluster().getId();
                }
            }
            // A link with no root servers also stays in OCP, but its clusterId is then set to
            // null.
            if (obLink.isInOcp()) {
                obLink.setClusterId(clusterId);
                boolean isObClusterInObproxyCluster = isLinkedObProxy(obproxyCluster, obLink);
                if (!isObClusterInObproxyCluster) {
                    obLink.setInObproxyCluster(false);
                }
            }
        }
        // attach ocp cluster info
        if (Beans.ocpClusterProperty().isMultiClusterModeEnabled()) {
            // OCP cluster views are attached only in multi-cluster mode, after every link has been
            // marked.
            attachOcpClusterInfo(linkedObClusters);
        }
        // Storing the list on the info object makes the marked links visible to the caller even
        // when the check fails.
        info.setObLinks(linkedObClusters);
        return linkedObClusters;
    }

    /**
     * Builds a map of OCP cluster id to view, then for each link in OCP asks the leader's
     * operation manager for the cluster by name and obClusterId and attaches the matching view. A
     * cluster id missing from the map leaves the view null, and Collectors.toMap throws
     * IllegalStateException if two OCP clusters share an id.
     */
    private void attachOcpClusterInfo(List<ObproxyLinkedObCluster> linkedObClusters) {
        if (CollectionUtils.isEmpty(linkedObClusters)) {
            return;
        }
        Map<Long, OcpClusterView> ocpClusterMap = Beans.ocpClusterManager().getAllOcpClusters().stream()
                .collect(Collectors.toMap(OcpCluster::getId, OcpClusterView::of));
        List<ObproxyLinkedObCluster> inOcpObLinks = linkedObClusters.stream()
                .filter(ObproxyLinkedObCluster::isInOcp)
                .collect(Collectors.toList());
        McObClusterOperationManager mcObClusterOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObClusterOperationManager();
        for (ObproxyLinkedObCluster link : inOcpObLinks) {
            McObCluster mcObCluster = mcObClusterOperationManager
                    .getMcObClusterByNameAndObClusterId(link.getClusterName(), link.getObClusterId());
            link.setOcpClusterView(ocpClusterMap.get(mcObCluster.getOcpClusterId()));
        }
    }

    /**
     * A link counts as recorded when the obproxy cluster's own links hold an entry with the same
     * cluster name and obClusterId. In multi-cluster mode it also counts when the leader-preferred
     * manager finds a link for the current OCP cluster, this obproxy cluster and that name and id.
     */
    private boolean isLinkedObProxy(ObproxyClusterEntity obproxyCluster,
            ObproxyLinkedObCluster obLink) {
        boolean linked = obproxyCluster.getObLinks().stream().anyMatch(link ->
                link.getObClusterName().equals(obLink.getClusterName()) &&
                        link.getObClusterId().equals(obLink.getObClusterId()));
        if (Beans.ocpClusterProperty().isMultiClusterModeEnabled()) {
            McObProxyClusterOperationManager mcObProxyClusterOperationManager =
                    OcpMultiClusterOperationManagers.getMcObProxyClusterOperationManagerPreferLeader();
            Long currentOcpClusterId = Beans.ocpClusterManager().getCurrentOcpClusterId();
            linked = linked || mcObProxyClusterOperationManager
                    .getMcObLink(currentOcpClusterId, obproxyCluster.getId(), obLink.getClusterName(),
                            obLink.getObClusterId()) != null;
        }
        return linked;
    }

    /**
     * In multi-cluster mode the lookup is scoped by the link's cluster name and obClusterId as
     * well as address and port; otherwise the repository searches by address and SQL port alone.
     */
    private Optional<ObServerEntity> findByIpAndSqlPort(ObproxyLinkedObCluster obLink, String svrIp, Integer sqlPort) {
        OcpClusterProperty ocpClusterProperty = Beans.ocpClusterProperty();
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            return Beans.mcObClusterAdapter()
                    .getObServerEntity(obLink.getClusterName(), obLink.getObClusterId(), svrIp, sqlPort);
        }
        ObServerRepository serverRepository = BeanUtils.getBean(ObServerRepository.class);
        return serverRepository.findByIpAndSqlPort(svrIp, sqlPort);
    }

    /**
     * The work mode comes from the info object rather than from the obproxy cluster entity that
     * updatePreCheckInfo reads.
     */
    private List<ObproxyLinkedObCluster> findLinkedObCluster(ObproxyHostPrecheckInfo info) {
        switch (info.getWorkMode()) {
            case CONFIG_URL:
                // In CONFIG_URL mode an agent on the host reports the process listening on the
                // given SQL port, and its run path locates the rslist file.
                RemoteExecutorFactory remoteExecutorFactory = BeanUtils.getBean(RemoteExecutorFactory.class);
                AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(this.host.getId());
                ObproxyProcessInfoRequest request = ObproxyProcessInfoRequest.builder().sqlPort(info.getSqlPort()).build();
                ObproxyProcessInfoResult obproxyProcessInfo = agentExecutor.getObproxyProcessInfo(request);
                String cwd = obproxyProcessInfo.getRunPath();
                String rslistFile = cwd + RS_LIST_FILE_RELATIVE_PATH + RS_LIST_JSON_FILE_NAME;
                ObproxyRsListResult result =
                        agentExecutor.getRslistFileContent(GetRslistFileContentRequest.builder()
                                .filePath(rslistFile).build());
                // A missing file fails the check and yields no links, yet updatePreCheckInfo still
                // runs the connection and password checks on the empty list.
                if (!result.isExists()) {
                    info.setPassed(false);
                    info.getErrorMessages().add(
                            ObproxyHostPrecheckInfo.ErrorMessage.builder()
                                    .message(FailedCause.OBPROXY_RS_LIST_FILE_NOT_EXISTS.getMessage())
                                    .failedCause(FailedCause.OBPROXY_RS_LIST_FILE_NOT_EXISTS)
                                    .build()
                    );
                    return Collections.emptyList();
                }
                // found rslist
                List<ObproxyLinkedObCluster> obproxyLinkedObClusters =
                        parseRsListFromRsListJson(result.getContent());
                // Entries read from the file are narrowed to the clusters the running obproxy
                // reports.
                return filterLinkedObClusters(obproxyLinkedObClusters);
            case RS_LIST:
                // RS_LIST mode yields exactly one link, built from two obproxy parameters and
                // carrying no obClusterId.
                String rsList = getParameterValue("rootservice_list");
                String clusterName = getParameterValue("rootservice_cluster_name");
                return Arrays.asList(parseRsListFromParameter(clusterName, rsList));
            // Any other work mode yields no links.
            default:
                break;
        }
        return Collections.emptyList();
    }

    /**
     * Keeps only the linked ob clusters that obproxy itself reports; returns all of them if obproxy reports none or
     * the query fails.
     */
    private List<ObproxyLinkedObCluster> filterLinkedObClusters(List<ObproxyLinkedObCluster> allLinkedObClusters) {
        try {
            // Entries named MetaDataBase are dropped before comparing.
            List<OdpObCluster> linkedObClustersFromObproxy = odpOperator.queryObClusters().stream()
                    .filter(odpObCluster -> !StringUtils.equals("MetaDataBase", odpObCluster.getClusterName()))
                    .collect(Collectors.toList());

            // Each cluster becomes a name:id key for matching file entries.
            Set<String> obClustersFromObproxy = linkedObClustersFromObproxy.stream()
                    .map(ob -> ob.getClusterName() + ":" + ob.getObClusterId())
                    .collect(Collectors.toSet());
            // With nothing left to compare against, filtering is skipped so the file's entries are
            // not all discarded.
            if (obClustersFromObproxy.isEmpty()) {
                log.warn("The result of getting linked ob clusters from obproxy is empty, do not filter.");
                return allLinkedObClusters;
            }
            return allLinkedObClusters.stream()
                    .filter(linkedObCluster -> {
                        String nameAndId = linkedObCluster.getClusterName() + ":" + linkedObCluster.getObClusterId();
                        // An obproxy entry with id 0 matches a file entry of that name with any
                        // id. Example: obproxy reports c1:0, so file entries c1:3 and c1:4 both
                        // stay; if it reports only c1:3, then c1:4 is dropped.
                        String nameAndZeroId = linkedObCluster.getClusterName() + ":" + 0;
                        return obClustersFromObproxy.contains(nameAndZeroId)
                                || obClustersFromObproxy.contains(nameAndId);
                    })
                    .collect(Collectors.toList());
        } catch (Exception ex) {
            // Any failure while querying obproxy falls back to every entry from the file.
            log.warn("Exception occurred while getting linked ob clusters from obproxy, "
                    + "just return all ob clusters from json file. ", ex);
        }
        return allLinkedObClusters;
    }

    /**
     * The JSON content is expected to be an array of link objects.
     */
    private List<ObproxyLinkedObCluster> parseRsListFromRsListJson(String str) {
        return JsonUtils.fromJsonList(str, ObproxyLinkedObCluster.class);
    }

    private ObproxyLinkedObCluster parseRsListFromParameter(String clusterName, String str) {
        return ObproxyLinkedObCluster.builder()
                .clusterName(clusterName)
                .rootServers(parseRsList(str))
                .build();
    }

    /**
     * Splits the list on semicolons and passes each entry to IPUtils.splitAddress, taking element
     * 0 as the address and element 1 as the SQL port. A non-numeric port makes Integer.valueOf
     * throw NumberFormatException, and an input with no semicolon gives one server.
     */
    private List<ObproxyLinkedObServer> parseRsList(String rsListStr) {
        return Arrays.stream(rsListStr.split(";"))
                .map(s -> {
                    String[] addrAndPort = IPUtils.splitAddress(s);
                    return ObproxyLinkedObServer.builder()
                            .sqlPort(Integer.valueOf(addrAndPort[1]))
                            .address(addrAndPort[0])
                            .build();
                })
                .collect(Collectors.toList());
    }

    private String standardizeObproxyVersion(String version) {
        String[] nums = version.split("\\.");
        if (nums.length > 3) {
            return nums[0] + "." + nums[1] + "." + nums[2];
        }
        return version;
    }

}
