/*
 * Runs the pre-takeover checks for one obproxy server on one host and fails the task when one of
 * the blocking checks does not pass. The server, its cluster and the host are loaded from ids in
 * the context. A single ObproxyHostPrecheckInfo is handed through five checkers in a fixed order:
 * process count, standardization, work mode, obLinks, then parameters. The findings are then
 * merged into per-server JSON maps in the context. Any obLinks of this server that the cluster
 * does not yet have are added to the OB_CLUSTER_NAME_AND_IDS list.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.operation.McObProxyClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObLink;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObLinkEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterInfoEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obproxyops.ObproxyService;
import com.veldevel.ocp.obproxyops.internal.ObproxyParameterServiceImpl;
import com.veldevel.ocp.obproxyops.internal.takeover.ObproxyObLinkChecker;
import com.veldevel.ocp.obproxyops.internal.takeover.ObproxyParameterChecker;
import com.veldevel.ocp.obproxyops.internal.takeover.ObproxyProcessCountChecker;
import com.veldevel.ocp.obproxyops.internal.takeover.ObproxyWorkModeChecker;
import com.veldevel.ocp.obproxyops.internal.takeover.StandardizationChecker;
import com.veldevel.ocp.obproxyops.model.ObproxyHostPrecheckInfo;
import com.veldevel.ocp.obproxyops.model.ObproxyLinkedObCluster;
import com.veldevel.ocp.service.compute.HostDaoManager;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ObproxyTakeOverPreCheckTask implements Subtask {

    @Override
    public String getName() {
        return "Take over obproxy precheck";
    }

    @Override
    public int getDefaultTimeout() {
        return 5000;
    }

    /**
     * Each blocking checker records its failure reason in info's errorMessages, and the first
     * message becomes the exception text. Later checkers run only if the earlier ones did not
     * throw, so the order of the checks below matters.
     */
    @Override
    public Context run(Context context) {

        log.info("obproxy taking over precheck...");
        ObproxyService obproxyService = BeanUtils.getBean(ObproxyService.class);
        HostDaoManager hostDaoManager = BeanUtils.getBean(HostDaoManager.class);
        Long hostId = ContextUtils.getHostId(context);
        Long serverId = ContextUtils.getObproxyServerId(context);
        ObproxyServerEntity server = obproxyService.nullSafeGetServer(serverId);
        ObproxyClusterEntity obproxyCluster = server.getCluster();

        HostEntity host = hostDaoManager.findHostEntity(hostId);
        // Starts optimistic, with passed true, needRestart false and zero processes. The lists
        // start empty so the checkers can append diffs and errors to them.
        ObproxyHostPrecheckInfo info = ObproxyHostPrecheckInfo.builder()
            .hostId(host.getId())
            .ip(host.getInnerIpAddress())
            .obproxyCount(0)
            .sqlPort(server.getSqlPort())
            .passed(true)
            .needRestart(false)
            .parameterDiffs(new ArrayList<>())
            .errorMessages(new ArrayList<>())
            .build();
        // The context holds one JSON map of proxysys passwords for all servers in the task, keyed
        // by the server id as a string. For server 12 the lookup key is "12".
        String json = context.get(ContextKey.OBPROXY_PROXYSYS_JSON_PASSWORD);
        Map<String, String> proxysysPasswdMap = JsonUtils.fromJson(json, Map.class);
        String proxysysPasswd = proxysysPasswdMap.get(String.valueOf(serverId));

        log.info("checking process count of obproxy...");
        ObproxyProcessCountChecker processesCountChecker = new ObproxyProcessCountChecker(host);
        // The checker fills info's obproxy count, and that count appears in the message passed to
        // ExceptionUtils.unExpected together with the pass flag.
        boolean passed = processesCountChecker.check(info);
        ExceptionUtils.unExpected(passed,
            String.format("%d obproxy process(es) exist", info.getObproxyCount()));

        log.info("checking standardization of obproxy...");
        StandardizationChecker standardizationChecker = new StandardizationChecker(obproxyCluster, host,
            server.getSqlPort(), proxysysPasswd);
        // Reading element 0 relies on the checker having appended at least one error message
        // whenever it returns false.
        if (!standardizationChecker.check(info)) {
            ExceptionUtils.throwException(UnexpectedException.class, ErrorCodes.COMMON_UNEXPECTED,
                info.getErrorMessages().get(0).getMessage());
        }

        log.info("checking work mode of obproxy...");
        ObproxyWorkModeChecker workModeChecker = new ObproxyWorkModeChecker(obproxyCluster, host,
            server.getSqlPort(), proxysysPasswd);
        if (!workModeChecker.check(info)) {
            ExceptionUtils.throwException(UnexpectedException.class, ErrorCodes.COMMON_UNEXPECTED,
                info.getErrorMessages().get(0).getMessage());
        }

        log.info("checking obLinks of obproxy...");
        ObproxyObLinkChecker obLinkChecker = new ObproxyObLinkChecker(obproxyCluster, host,
            server.getSqlPort(), proxysysPasswd);
        if (!obLinkChecker.check(info)) {
            ExceptionUtils.throwException(UnexpectedException.class, ErrorCodes.COMMON_UNEXPECTED,
                info.getErrorMessages().get(0).getMessage());
        }

        // The checker receives both the parameter values stored for the whole obproxy cluster and
        // the full catalogue of parameter definitions, so it can compare them with the running
        // process.
        log.info("checking parameters of obproxy...");
        ObproxyParameterServiceImpl obproxyParameterService = BeanUtils.getBean(ObproxyParameterServiceImpl.class);
        Set<ObproxyParameterEntity> obproxyParameterEntitySet =
            obproxyParameterService.listObproxyParameters(obproxyCluster.getId());
        List<ObproxyParameterInfoEntity> obproxyParameterInfos = obproxyParameterService.findAllParameterInfo();
        ObproxyParameterChecker parameterChecker = new ObproxyParameterChecker(obproxyCluster, host,
            server.getSqlPort(), proxysysPasswd, obproxyParameterEntitySet, obproxyParameterInfos);
        // The return value is not checked here, so a parameter mismatch does not end the task.
        // Whatever the checkers wrote into info is read back in the steps below.
        parameterChecker.check(info);

        // Each of the four maps below is a read-merge-write of a JSON object keyed by server id.
        // Entries left by other servers are kept, and only this server's key is added or replaced.
        // For example, {"7":"a"} merged for server 9 gives {"7":"a","9":<version>}. A missing key
        // in the context yields a fresh empty map.
        json = context.get(ContextKey.OBPROXY_VERSION);
        Map<String, String> versionMap = JsonUtils.fromJson(json, Map.class);
        if (versionMap == null) {
            versionMap = new HashMap<>();
        }
        versionMap.put(String.valueOf(serverId), info.getObproxyVersion());
        context.put(ContextKey.OBPROXY_VERSION, JsonUtils.toJsonString(versionMap));

        json = context.get(ContextKey.OBPROXY_NEED_RESTART);
        Map<String, Boolean> needRestartMap = JsonUtils.fromJson(json, Map.class);
        if (needRestartMap == null) {
            needRestartMap = new HashMap<>();
        }
        needRestartMap.put(String.valueOf(serverId), info.isNeedRestart());
        context.put(ContextKey.OBPROXY_NEED_RESTART, JsonUtils.toJsonString(needRestartMap));

        // save at context
        json = context.get(ContextKey.OBPROXY_EXPORTER_PORT);
        Map<String, Integer> exporterPortMap = JsonUtils.fromJson(json, Map.class);
        if (exporterPortMap == null) {
            exporterPortMap = new HashMap<>();
        }
        exporterPortMap.put(String.valueOf(serverId), info.getExporterPort());
        context.put(ContextKey.OBPROXY_EXPORTER_PORT, JsonUtils.toJsonString(exporterPortMap));

        // save at context
        json = context.get(ContextKey.OBPROXY_RPC_PORT);
        Map<String, Integer> rpcPortMap = JsonUtils.fromJson(json, Map.class);
        if (rpcPortMap == null) {
            rpcPortMap = new HashMap<>();
        }
        rpcPortMap.put(String.valueOf(serverId), info.getRpcPort());
        context.put(ContextKey.OBPROXY_RPC_PORT, JsonUtils.toJsonString(rpcPortMap));

        putAbsentObLinksIntoContext(obproxyCluster, info, context);

        return context;
    }

    /**
     * Builds identifiers of the form clusterName:obClusterId; cluster "c1" with id 5 gives "c1:5".
     * An identifier is appended only if the obproxy cluster is not already linked to it and the
     * context list does not already hold it. This keeps the list free of duplicates when several
     * servers report the same link.
     */
    private void putAbsentObLinksIntoContext(ObproxyClusterEntity obproxyCluster,
        ObproxyHostPrecheckInfo info, Context ctx) {
        List<String> obIdentifiers = ContextUtils.getContextList(ctx, ContextKey.OB_CLUSTER_NAME_AND_IDS);
        if (obIdentifiers == null) {
            obIdentifiers = new ArrayList<>();
        }
        Set<String> linkedObIdentifiers = getLinkedObIdentifiers(obproxyCluster);
        List<ObproxyLinkedObCluster> curServerLinks = info.getObLinks();
        // collect links of this server that the cluster does not know yet
        for (ObproxyLinkedObCluster link : curServerLinks) {
            String obIdentifier = link.getClusterName() + ":" + link.getObClusterId();
            if (!linkedObIdentifiers.contains(obIdentifier) && !obIdentifiers.contains(obIdentifier)) {
                obIdentifiers.add(obIdentifier);
            }
        }
        ctx.putList(ContextKey.OB_CLUSTER_NAME_AND_IDS, obIdentifiers);
    }

    /**
     * Gathers the identifiers the obproxy cluster is already linked to from its own obLink
     * entities. In multi-cluster mode it also adds those the multi-cluster manager lists for the
     * current OCP cluster, so a link recorded on either side counts as already present.
     */
    private Set<String> getLinkedObIdentifiers(ObproxyClusterEntity obproxyCluster) {
        Set<String> identifiers =
            obproxyCluster.getObLinks().stream().map(ObLinkEntity::getObIdentifier).collect(Collectors.toSet());
        if (Beans.ocpClusterProperty().isMultiClusterModeEnabled()) {
            McObProxyClusterOperationManager mcObProxyClusterOperationManager =
                OcpMultiClusterOperationManagers.getMcObProxyClusterOperationManagerPreferLeader();
            Long currentOcpClusterId = Beans.ocpClusterManager().getCurrentOcpClusterId();
            List<McObLink> mcObLinks = mcObProxyClusterOperationManager.listMcObLinks(currentOcpClusterId,
                obproxyCluster.getId());
            Set<String> remoteIdentifiers =
                mcObLinks.stream().map(McObLink::getObIdentifier).collect(Collectors.toSet());
            identifiers.addAll(remoteIdentifiers);
        }
        return identifiers;
    }

    /**
     * The checks change nothing outside the context, so rollback returns the context unchanged.
     */
    @Override
    public Context rollback(Context context) {
        return context;
    }

    @Override
    public void cancel() {}
}
