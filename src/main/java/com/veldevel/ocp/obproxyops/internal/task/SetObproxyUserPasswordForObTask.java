/*
 * Pushes the proxyro password of the connected database clusters into one proxy server, choosing
 * the path by proxy cluster version. For clusters not past version 4, as judged by
 * ObproxyOperationHelper, a single observer_sys_password parameter is set from the proxyro system
 * user stored for the proxy cluster. For newer clusters, each distinct linked database cluster
 * name gets its password from the credential service through an OdpPasswordOperator. In
 * multi-cluster mode, the links known to the leader are also walked, and each password comes from
 * the OCP cluster that owns the primary database cluster. The target server comes from
 * getObproxyServerIdFromContext, which subclasses override.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.mc.operation.IamOperationManager;
import com.veldevel.ocp.core.mc.operation.McObClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.McObProxyClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.mc.operation.model.McObLink;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObLinkEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obproxyops.OdpPasswordOperator;
import com.veldevel.ocp.odpsdk.OdpOperator;
import com.veldevel.ocp.service.obproxy.ObproxyDaoManager;
import com.veldevel.ocp.service.obproxy.ObproxyOperationHelper;
import com.veldevel.ocp.service.obproxy.ObproxySysUserService;
import com.veldevel.ocp.service.obproxy.SystemOdpOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.jdbc.BadSqlGrammarException;

@Slf4j
public class SetObproxyUserPasswordForObTask implements Subtask {

    @Override
    public String getName() {
        return "Set proxyro password for connect";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public void cancel() {

    }

    @Override
    public Context run(Context context) {
        // The cluster id decides which version path runs; the server id names the proxy that
        // receives the passwords.
        Long obproxyClusterId = ContextUtils.getContextLongValue(context, ContextKey.OBPROXY_CLUSTER_ID);
        Long serverId = getObproxyServerIdFromContext(context);

        ObproxyDaoManager obproxyDaoManager = Beans.obproxyDaoManager();
        ObproxyClusterEntity cluster = obproxyDaoManager.nullSafeGetCluster(obproxyClusterId);
        if (!ObproxyOperationHelper.isAfterObProxy4(cluster)) {
            setObProxyClusterProxyroPassword(cluster, serverId);
        } else {
            setAllObProxyroPassword(cluster, serverId);
        }
        return context;
    }

    /**
     * Hook for subclasses: by default the single server id in the context, while the takeover
     * subclass reads a parallel id instead.
     */
    protected Long getObproxyServerIdFromContext(Context context) {
        return ContextUtils.getObproxyServerId(context);
    }

    private void setAllObProxyroPassword(ObproxyClusterEntity cluster, Long serverId) {
        Set<ObLinkEntity> obLinks = cluster.getObLinks();
        ObproxyServerEntity server = Beans.obproxyDaoManager().nullSafeGetServer(serverId);
        OdpPasswordOperator passwordOperator = Beans.odpPasswordOperatorFactory().createOperator(server);
        // distinct keeps one update per database cluster name even when several links point to the
        // same cluster.
        List<String> obClusterNames = obLinks.stream()
                .map(ObLinkEntity::getObClusterName)
                .distinct()
                .collect(Collectors.toList());
        // With an empty link set the loop is skipped, but the multi-cluster step and the final log
        // still run.
        if (CollectionUtils.isNotEmpty(obLinks)) {
            log.info("Begin to set ob cluster [{}] proxyro password to obproxy {}", obClusterNames, server.getIp());
            for (String clusterName : obClusterNames) {
                log.info("Begin to set ob cluster {} proxyro password.", clusterName);
                String password = Beans.credentialService().acquireObPassword(clusterName, "sys", "proxyro");
                passwordOperator.updateProxyroPassword(clusterName, password);
                log.info("Success to set ob cluster {} proxyro password.", clusterName);
            }
        }

        // Remote links are handled after local ones with the same password operator, so if a name
        // appears in both lists, the remote password is written last.
        if (Beans.ocpClusterProperty().isMultiClusterModeEnabled()) {
            setAllObProxyroPasswordForMc(cluster, passwordOperator);
        }

        log.info("Success to set ob cluster [{}] proxyro password to obproxy {}", obClusterNames, server.getIp());
    }

    private void setAllObProxyroPasswordForMc(ObproxyClusterEntity cluster, OdpPasswordOperator passwordOperator) {
        McObProxyClusterOperationManager mcObProxyClusterOperationManager = OcpMultiClusterOperationManagers
                .getMcObProxyClusterOperationManagerPreferLeader();
        // The leader is asked for this proxy cluster's links as seen from the current OCP cluster
        // id.
        Long currentOcpClusterId = Beans.ocpClusterManager().getCurrentOcpClusterId();
        List<McObLink> mcObLinks = mcObProxyClusterOperationManager
                .listMcObLinks(currentOcpClusterId, cluster.getId());
        List<String> clusterNames = mcObLinks.stream().map(McObLink::getObClusterName).collect(Collectors.toList());
        log.info("Begin to set remote ob cluster [{}] proxyro password to obproxy server", cluster);
        for (String clusterName : clusterNames) {
            log.info("Begin to set ob cluster {} proxyro password.", clusterName);
            // Each name is resolved to its primary database cluster, and the IAM manager of the
            // OCP cluster that owns it supplies the password.
            McObClusterOperationManager mcObClusterOperationManager = OcpMultiClusterOperationManagers
                    .getLeaderMcObClusterOperationManager();
            McObCluster mcObCluster = mcObClusterOperationManager
                    .getPrimaryMcObClusterByName(clusterName);
            IamOperationManager iamOperationManager = OcpMultiClusterOperationManagers
                    .getIamOperationManager(mcObCluster.getOcpClusterId());
            // An absent password becomes null and is still passed to updateProxyroPassword.
            String password = iamOperationManager
                    .acquireTenantPassword(clusterName, "sys", "proxyro")
                    .orElse(null);
            passwordOperator.updateProxyroPassword(clusterName, password);
            log.info("Success to set ob cluster {} proxyro password.", clusterName);
        }
    }

    private void setObProxyClusterProxyroPassword(ObproxyClusterEntity obproxyCluster, Long serverId) {
        SystemOdpOperatorFactory odpOperatorFactory = BeanUtils.getBean(SystemOdpOperatorFactory.class);
        ObproxySysUserService obproxySysUserService = BeanUtils.getBean(ObproxySysUserService.class);
        OdpOperator odpOperator = odpOperatorFactory.createOdpOperator(serverId);
        // The password comes from the proxyro system user stored for the proxy cluster, not from
        // the credential service used by the newer path.
        String proxyroPassword =
                obproxySysUserService.findObproxySysUser(obproxyCluster.getId(), "proxyro").getPassword();
        try {
            // A BadSqlGrammarException is treated as the proxy not supporting this parameter and
            // only logged, so the task still succeeds; any other exception propagates.
            odpOperator.setParameter("observer_sys_password", proxyroPassword);
        } catch (BadSqlGrammarException e) {
            log.info("current obproxy version not support, obproxy server id: {}", serverId);
        }
    }

    @Override
    public Context rollback(Context context) {
        log.info("need to do nothing when rollback");
        return context;
    }
}
