/*
 * Checks the two password-change templates against running simulated proxies. The proxyro template
 * takes the password stored for a linked OB cluster and pushes it to each server. The
 * root@proxysys template sets the password on each server and then saves it in the credential
 * store. Each test runs its template once and expects success. It then locks the proxy cluster,
 * stops the second server's obproxy process and runs the template again. The failed run must
 * release the locks and, for proxysys, leave the stored password unchanged. clusterContext
 * supplies the cluster id both alone and as a one-item list, plus the server ids.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.common.util.HashUtils;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterLockStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.model.TaskStatus;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.executor.SimulatedHost;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obproxyops.ObproxyTestSupport;
import com.veldevel.ocp.odpsdk.SimulatedProxy;
import com.veldevel.ocp.service.obproxy.SystemOdpOperatorFactory;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Changing the proxyro and root@proxysys passwords, and the rollback of a failed change.
 */
class ObproxyPasswordTaskTest extends ObproxyTestSupport {

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private SystemOdpOperatorFactory systemOdpOperatorFactory;

    @Test
    void proxyroPasswordReachesEveryServerAndAFailureReleasesTheClusters() {
        ObproxyClusterEntity cluster = cluster(ObproxyWorkMode.RS_LIST);
        ObClusterEntity obCluster = obCluster(null);
        link(cluster, obCluster);
        List<ObproxyServerEntity> servers = startServers(cluster);
        // The context carries no proxyro password, so the stored one is what reaches the servers,
        // as the SHA-1 check below shows.
        storeObPassword(obCluster, "proxyro", "Proxyro#2");
        Context context = clusterContext(cluster, servers);
        // The OB cluster id goes in as a one-item string list.
        context.putList(ContextKey.CLUSTER_IDS, List.of(obCluster.getId().toString()));
        TemplateBuilder template = new TemplateBuilder().name("Change proxyro password")
                .addNode(new PrepareChangeOdpProxyroPasswdTask())
                .andThen(new SetObproxyUserPasswordForObTask(), ContextKey.OBPROXY_SERVER_IDS);

        assertThat(run(template, context).getStatus()).isEqualTo(TaskStatus.SUCCESSFUL);
        // Each server has exactly one parameter under the OB cluster's name, holding
        // HashUtils.sha1 of the password rather than the plain text.
        assertThat(servers).allSatisfy(server -> assertThat(proxy(server).listParameters())
                .filteredOn(p -> obCluster.getName().equals(p.getClusterName()))
                .singleElement().satisfies(p -> assertThat(p.getValue()).isEqualTo(HashUtils.sha1("Proxyro#2"))));

        lock(cluster);
        // With the proxy cluster locked and the OB cluster set to OPERATING before the failing
        // run, the assertions below show that the failure puts both back to UNLOCK and RUNNING.
        clusterDaoManager.updateCluster(obCluster.getId(), ObClusterStatus.OPERATING);
        // Only the second server's proxy stops, so the template fails partway through the servers.
        stop(servers.get(1));
        assertThat(run(template, context).getStatus()).isEqualTo(TaskStatus.FAILED);
        assertThat(obproxyDaoManager.nullSafeGetCluster(cluster.getId()).getStatus())
                .isEqualTo(ObproxyClusterLockStatus.UNLOCK);
        assertThat(clusterDaoManager.nullSafeGetCluster(obCluster.getId()).getStatus())
                .isEqualTo(ObClusterStatus.RUNNING);
    }

    @Test
    void proxysysPasswordChangesOnServersThenInStoreAndAFailureKeepsTheStoredOne() {
        ObproxyClusterEntity cluster = cluster(ObproxyWorkMode.RS_LIST);
        List<ObproxyServerEntity> servers = startServers(cluster);
        Context context = clusterContext(cluster, servers);
        // Unlike proxyro, the new proxysys password comes from the context.
        context.put(ContextKey.OBPROXY_PROXYSYS_PASSWORD, "Proxysys#2");
        TemplateBuilder template = new TemplateBuilder().name("Change proxysys password")
                .addNode(new PrepareOperateOdpClusterTask())
                .andThen(new ModifyOdpProxysysPasswdTask(), ContextKey.OBPROXY_SERVER_IDS)
                .andThen(new ModifyProxysysCredentialTask());

        assertThat(run(template, context).getStatus()).isEqualTo(TaskStatus.SUCCESSFUL);
        assertThat(credentialService.acquireOdpPassword(cluster.getName())).isEqualTo("Proxysys#2");
        // The call's result is not checked; connecting with the new password must simply not throw
        // for any server.
        assertThat(servers).allSatisfy(server -> systemOdpOperatorFactory.createOdpOperator(
                server.getIp(), server.getSqlPort(), "Proxysys#2", null));

        lock(cluster);
        stop(servers.get(1));
        // Proxysys#3 replaces Proxysys#2 in the same context.
        context.put(ContextKey.OBPROXY_PROXYSYS_PASSWORD, "Proxysys#3");
        assertThat(run(template, context).getStatus()).isEqualTo(TaskStatus.FAILED);
        // Still Proxysys#2: the credential step comes after the per-server step, and a failure
        // there keeps the store at the old value.
        assertThat(credentialService.acquireOdpPassword(cluster.getName())).isEqualTo("Proxysys#2");
        assertThat(obproxyDaoManager.nullSafeGetCluster(cluster.getId()).getStatus())
                .isEqualTo(ObproxyClusterLockStatus.UNLOCK);
    }

    /**
     * Two RUNNING servers, each on its own host from host(), each with a started proxy.
     */
    private List<ObproxyServerEntity> startServers(ObproxyClusterEntity cluster) {
        List<ObproxyServerEntity> servers = List.of(server(cluster, host(), ObproxyServerStatus.RUNNING),
                server(cluster, host(), ObproxyServerStatus.RUNNING));
        servers.forEach(this::startProxy);
        return servers;
    }

    private Context clusterContext(ObproxyClusterEntity cluster, List<ObproxyServerEntity> servers) {
        Context context = new Context();
        context.put(ContextKey.OBPROXY_CLUSTER_ID, cluster.getId());
        context.putList(ContextKey.OBPROXY_CLUSTER_IDS, List.of(cluster.getId().toString()));
        context.putList(ContextKey.OBPROXY_SERVER_IDS,
                servers.stream().map(s -> s.getId().toString()).collect(Collectors.toList()));
        return context;
    }

    private void lock(ObproxyClusterEntity cluster) {
        obproxyDaoManager.updateObproxyClusterLockStatus(cluster.getId(), ObproxyClusterLockStatus.LOCK);
    }

    private static SimulatedProxy proxy(ObproxyServerEntity server) {
        return SimulatedProxy.at(server.getIp(), server.getSqlPort()).orElseThrow();
    }

    /**
     * Stops only processes named obproxy and leaves any other process on the host running.
     */
    private static void stop(ObproxyServerEntity server) {
        SimulatedHost.of(server.getIp()).stopProcesses(p -> p.getName().equals("obproxy"));
    }
}
