/*
 * Tests the proxy take-over task chain against a simulated proxy and host in three cases: a full
 * take-over, a precheck that fails, and a failure after the OB links are added. Every case builds
 * the same context from takeOverContext, starts with the three-task precheckTemplate and reserves
 * a host service named after the proxy cluster. runningProxy gives the server a live proxy with a
 * foreign config URL and a sys password, and that password must equal the one mapped to the server
 * in the context JSON. The assertions read state back from the DAO, the entity manager and the
 * simulated host and proxy.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.HashUtils;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObLinkEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.model.TaskStatus;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.executor.SimulatedHost;
import com.veldevel.ocp.obproxyops.ObproxyTestSupport;
import com.veldevel.ocp.obproxyops.internal.lb.task.AddAllObproxyToResourcePoolWhenTakeoverTask;
import com.veldevel.ocp.odpsdk.SimulatedProxy;
import com.veldevel.ocp.odpsdk.model.OdpParameter;
import com.veldevel.ocp.service.obproxy.SystemOdpOperatorFactory;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Taking over a running proxy, and the rollback of a failed precheck.
 */
class ObproxyTakeOverTaskTest extends ObproxyTestSupport {

    @Autowired
    private SystemOdpOperatorFactory systemOdpOperatorFactory;

    @Test
    void takeOverRecordsServerLinksAndParameters() {
        ObproxyClusterEntity cluster = cluster(ObproxyWorkMode.CONFIG_URL);
        ObClusterEntity obCluster = obCluster(null);
        storeObPassword(obCluster, "proxyro", "Proxyro#1");
        HostEntity host = host();
        // Host service row named after the proxy cluster, matching the SERVICE_NAME put in the
        // context; its version is checked after the run.
        HostServiceEntity service = reserve(host, cluster);
        ObproxyServerEntity server = server(cluster, host, ObproxyServerStatus.TAKINGOVER);
        SimulatedProxy proxy = runningProxy(server, obCluster);

        Context context = takeOverContext(server, host);
        TemplateBuilder template = precheckTemplate().andThen(new StandardizeObproxyTask())
                .andThen(new UpdateObproxyMetaTask()).andThen(new AddObLinksTask())
                .andThen(new SetObproxySysPasswordTask())
                .andThen(new SetObproxyUserPasswordForObWhenTakeoverTask(), ContextKey.OBPROXY_ALL_SERVER_IDS)
                .andThen(new AddAllObproxyToResourcePoolWhenTakeoverTask()).andThen(new UpdateObproxyStatusTask());

        assertThat(run(template, context).getStatus()).isEqualTo(TaskStatus.SUCCESSFUL);

        // Looks up the proxy now listening on port 2883 of the server's IP; orElseThrow fails the
        // test if none is there.
        SimulatedProxy restarted = SimulatedProxy.at(server.getIp(), 2883).orElseThrow();
        ObproxyServerEntity taken = obproxyDaoManager.nullSafeGetServer(server.getId());
        assertThat(taken.getStatus()).isEqualTo(ObproxyServerStatus.RUNNING);
        assertThat(taken.getVersion()).isEqualTo(restarted.getVersionInfo());
        // Reads the host service inside a transaction and expects its version to equal the
        // restarted proxy's version info.
        assertThat(inTransaction(() -> entityManager.find(HostServiceEntity.class, service.getId()).getVersion()))
                .isEqualTo(restarted.getVersionInfo());
        // Link identifiers take the form OB cluster name, colon, OB cluster id, e.g. "c1:7" for
        // name c1 and id 7.
        assertThat(taken.getCluster().getObLinks()).extracting(ObLinkEntity::getObIdentifier)
                .containsExactly(obCluster.getName() + ":" + obCluster.getObClusterId());
        // restarted with this server's config URL, logs in with the stored password, knows the proxyro one
        assertThat(restarted.getProcess().getPid()).isNotEqualTo(proxy.getProcess().getPid());
        // The old URL set in runningProxy ends with "ObproxyClusterName=old", so this proves it
        // was replaced by one carrying this cluster's name.
        assertThat(restarted.getValue("obproxy_config_server_url")).endsWith("ObproxyClusterName=" + cluster.getName());
        systemOdpOperatorFactory.createOdpOperator(taken);
        // Only parameters scoped to the OB cluster are kept; the single expected entry is the
        // SHA-1 of the proxyro password stored at the start of the test.
        assertThat(restarted.listParameters()).filteredOn(p -> obCluster.getName().equals(p.getClusterName()))
                .extracting(OdpParameter::getName, OdpParameter::getValue)
                .containsExactly(tuple("observer_sys_password",
                        HashUtils.sha1("Proxyro#1")));
        // Exactly two processes, obproxy and obproxyd.sh, must be left on the host after the
        // take-over.
        assertThat(SimulatedHost.of(host.getInnerIpAddress()).getProcesses(p -> true))
                .extracting(p -> p.getName()).containsExactlyInAnyOrder("obproxy", "obproxyd.sh");
    }

    @Test
    void failedPrecheckRemovesTheServerAndFreesTheHost() {
        ObproxyClusterEntity cluster = cluster(ObproxyWorkMode.CONFIG_URL);
        HostEntity host = host();
        HostServiceEntity service = reserve(host, cluster);
        ObproxyServerEntity server = server(cluster, host, ObproxyServerStatus.TAKINGOVER);

        // Unlike the first test, no proxy is started and no OB cluster is made, and the precheck
        // chain must end FAILED.
        assertThat(run(precheckTemplate(), takeOverContext(server, host)).getStatus()).isEqualTo(TaskStatus.FAILED);
        // After the failure the cluster has no servers and the reserved host service row is
        // deleted.
        assertThat(obproxyDaoManager.nullSafeGetCluster(cluster.getId()).getServers()).isEmpty();
        assertThat(inTransaction(() -> entityManager.find(HostServiceEntity.class, service.getId()))).isNull();
    }

    @Test
    void failedTakeOverKeepsTheLinkMadeBeforeIt() {
        ObproxyClusterEntity cluster = cluster(ObproxyWorkMode.CONFIG_URL);
        ObClusterEntity obCluster = obCluster(null);
        String linked = link(cluster, obCluster).getObIdentifier();
        HostEntity host = host();
        reserve(host, cluster);
        ObproxyServerEntity server = server(cluster, host, ObproxyServerStatus.TAKINGOVER);
        runningProxy(server, obCluster);

        // the caller lists the linked OB cluster; no proxyro password is stored, so the step after the links fails
        Context context = takeOverContext(server, host);
        // Names the link made at the top of the test, so AddObLinksTask receives an OB cluster
        // that is already linked.
        context.putList(ContextKey.OB_CLUSTER_NAME_AND_IDS, List.of(linked));
        // The chain stops after the user-password step, so the resource pool and status tasks
        // never run.
        TemplateBuilder template = precheckTemplate().andThen(new StandardizeObproxyTask())
                .andThen(new UpdateObproxyMetaTask()).andThen(new AddObLinksTask())
                .andThen(new SetObproxySysPasswordTask())
                .andThen(new SetObproxyUserPasswordForObWhenTakeoverTask(), ContextKey.OBPROXY_ALL_SERVER_IDS);
        assertThat(run(template, context).getStatus()).isEqualTo(TaskStatus.FAILED);

        // Exactly one link, the original, must remain: the failure neither removes it nor adds a
        // duplicate.
        assertThat(obproxyDaoManager.nullSafeGetCluster(cluster.getId()).getObLinks())
                .extracting(ObLinkEntity::getObIdentifier).containsExactly(linked);
    }

    /**
     * The server's proxy, run by hand: linked to the OB cluster, with another config URL and its own password.
     */
    private SimulatedProxy runningProxy(ObproxyServerEntity server, ObClusterEntity obCluster) {
        SimulatedProxy proxy = startProxy(server);
        pointAt(proxy, obCluster);
        proxy.setParameter(OdpParameter.builder().name("obproxy_config_server_url")
                .value("http://old-config:8080/services?Action=GetObProxyConfig&ObproxyClusterName=old").build());
        // Must equal the password mapped to this server in takeOverContext's JSON ("Takeover#1").
        proxy.setParameter(OdpParameter.builder().name("obproxy_sys_password").value("Takeover#1").build());
        return proxy;
    }

    private HostServiceEntity reserve(HostEntity host, ObproxyClusterEntity cluster) {
        HostServiceEntity service = new HostServiceEntity();
        service.setHost(host);
        service.setType(HostServiceType.OB_PROXY);
        service.setName(cluster.getName());
        return persist(service);
    }

    /**
     * The shared opening of every take-over chain: prepare, start, then precheck. The first and
     * third tests append further tasks to it.
     */
    private static TemplateBuilder precheckTemplate() {
        return new TemplateBuilder().name("Take over obproxy").addNode(new PrepareObproxyTakeOverTask())
                .andThen(new StartTakeOverTask()).andThen(new ObproxyTakeOverPreCheckTask());
    }

    /**
     * Builds the context that every take-over chain reads. Each id list holds this one server or
     * host, written as strings.
     */
    private static Context takeOverContext(ObproxyServerEntity server, HostEntity host) {
        Context context = new Context();
        context.put(ContextKey.OBPROXY_CLUSTER_ID, server.getCluster().getId());
        context.put(ContextKey.OBPROXY_SERVER_ID, server.getId());
        context.put(ContextKey.HOST_ID, host.getId());
        context.put(ContextKey.SERVICE_NAME, server.getCluster().getName());
        // A JSON object keyed by server id string, e.g. {"42":"Takeover#1"} for server 42, giving
        // the password the proxy is currently running with.
        context.put(ContextKey.OBPROXY_PROXYSYS_JSON_PASSWORD,
                JsonUtils.toJsonString(Map.of(server.getId().toString(), "Takeover#1")));
        context.putList(ContextKey.OBPROXY_SERVER_IDS, List.of(server.getId().toString()));
        context.putList(ContextKey.HOST_IDS, List.of(host.getId().toString()));
        context.putList(ContextKey.OBPROXY_ALL_SERVER_IDS, List.of(server.getId().toString()));
        return context;
    }
}
