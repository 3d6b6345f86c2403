// Stand-in for reaching the server clusters of a multi-cluster deployment: this server is the only one
// running, so the current cluster answers from its own metadata and the registry is kept in memory here.
package com.veldevel.ocp.core.mc.operation;

import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;

/**
 * Every manager of the registry, leader or not, is the one shared in-memory instance.
 */
public class OcpMultiClusterOperationManagers {

    private static final McObClusterOperationManager MC_OB_CLUSTER = new McObClusterOperationManager();
    private static final McObProxyClusterOperationManager MC_OBPROXY_CLUSTER = new McObProxyClusterOperationManager();
    private static final McSequenceOperationManager MC_SEQUENCE = new McSequenceOperationManager();
    private static final IamOperationManager IAM = new IamOperationManager();

    public static ObProxyClusterOperationManager getObProxyClusterOperationManager(Long ocpClusterId) {
        return new ObProxyClusterOperationManager(ocpClusterId);
    }

    public static ObProxyClusterOperationManager getObProxyClusterOperationManager(OcpCluster ocpCluster) {
        return getObProxyClusterOperationManager(ocpCluster.getId());
    }

    public static ObClusterOperationManager getObClusterOperationManager(Long ocpClusterId) {
        return new ObClusterOperationManager(ocpClusterId);
    }

    public static ObClusterOperationManager getObClusterOperationManager(OcpCluster ocpCluster) {
        return getObClusterOperationManager(ocpCluster.getId());
    }

    public static McObClusterOperationManager getLeaderMcObClusterOperationManager() {
        return MC_OB_CLUSTER;
    }

    public static McObClusterOperationManager getMcObClusterOperationManagerPreferLeader() {
        return MC_OB_CLUSTER;
    }

    public static McObProxyClusterOperationManager getLeaderMcObProxyClusterOperationManager() {
        return MC_OBPROXY_CLUSTER;
    }

    public static McObProxyClusterOperationManager getMcObProxyClusterOperationManagerPreferLeader() {
        return MC_OBPROXY_CLUSTER;
    }

    public static McSequenceOperationManager getMcSequenceOperationManager(OcpCluster ocpCluster) {
        return MC_SEQUENCE;
    }

    public static IamOperationManager getIamOperationManager(Long ocpClusterId) {
        return IAM;
    }

    static Long currentOcpClusterId() {
        return BeanUtils.getBean(OcpClusterManager.class).getCurrentOcpClusterId();
    }

    /**
     * Fails for a server cluster other than the current one: no other server runs to answer.
     */
    static void requireCurrent(Long ocpClusterId) {
        ExceptionUtils.unExpected(ocpClusterId.equals(currentOcpClusterId()),
                "server cluster is not reachable", ocpClusterId);
    }
}
