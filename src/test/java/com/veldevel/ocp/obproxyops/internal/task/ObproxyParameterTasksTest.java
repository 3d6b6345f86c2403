/*
 * Checks two subtasks that push settings to running proxies: the proxy-id assigner and the binlog
 * parameter sync. proxy(cluster, version) saves a RUNNING server at that version and starts its
 * simulated proxy. proxy(server) finds that simulated proxy again so the tests can read its
 * parameters. serverContext passes the cluster id and the server ids, all as strings, to each
 * template run.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;
import com.veldevel.ocp.core.metadb.repo.binlog.BinlogClusterEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.BinlogInstanceEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.BinlogLinkEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.model.TaskStatus;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.executor.SimulatedHost;
import com.veldevel.ocp.obproxyops.ObproxyTestSupport;
import com.veldevel.ocp.odpsdk.SimulatedProxy;
import com.veldevel.ocp.odpsdk.enums.ConfigLevel;
import com.veldevel.ocp.odpsdk.model.OdpParameter;
import com.veldevel.ocp.service.task.business.StartNode;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Proxy ids and binlog parameters pushed by their subtasks.
 */
class ObproxyParameterTasksTest extends ObproxyTestSupport {

    @Autowired
    private ObproxyServerRepository serverRepository;

    @Test
    void proxyIdsAreAssignedToServersFrom4230AndNotReusedAfterAFailure() {
        ObproxyClusterEntity failing = cluster(ObproxyWorkMode.CONFIG_URL);
        ObproxyServerEntity live = proxy(failing, VERSION);
        ObproxyServerEntity down = proxy(failing, VERSION);
        // Stopping every process on the second server's host leaves its proxy unreachable, so the
        // assignment fails.
        SimulatedHost.of(down.getIp()).stopProcesses(p -> true);
        assertThat(run(new TemplateBuilder().name("Assign proxy_id").addNode(new AssignObproxyIdTask()),
                serverContext(failing, List.of(live, down))).getStatus()).isEqualTo(TaskStatus.FAILED);
        // The live server still got a proxy_id before the failure; it is kept to check that the
        // ids handed out next do not reuse it.
        Long liveId = Long.valueOf(proxy(live).getValue("proxy_id"));

        ObproxyClusterEntity cluster = cluster(ObproxyWorkMode.CONFIG_URL);
        List<ObproxyServerEntity> servers = Stream.of("4.3.0.0", VERSION, "4.2.2.0")
                .map(version -> proxy(cluster, version)).collect(Collectors.toList());

        assertThat(run(new TemplateBuilder().name("Assign proxy_id").addNode(new AssignObproxyIdTask()),
                serverContext(cluster, servers)).getStatus()).isEqualTo(TaskStatus.SUCCESSFUL);

        List<Long> ids = servers.stream()
                .map(s -> serverRepository.findById(s.getId()).orElseThrow().getObproxyId())
                .collect(Collectors.toList());
        assertThat(ids).doesNotContain(liveId);
        // The two assigned ids must differ from each other.
        assertThat(ids.get(0)).isNotNull().isNotEqualTo(ids.get(1));
        assertThat(ids.get(1)).isNotNull();
        assertThat(ids.get(2)).isNull();
        for (int i = 0; i < servers.size(); i++) {
            SimulatedProxy proxy = proxy(servers.get(i));
            // Worked case: servers 0 and 1 report their stored id and client_session_id_version 2,
            // and server 2 reports proxy_id 0 and client_session_id_version 1.
            assertThat(proxy.getValue("proxy_id")).isEqualTo(i < 2 ? ids.get(i).toString() : "0");
            assertThat(proxy.getValue("client_session_id_version")).isEqualTo(i < 2 ? "2" : "1");
        }
    }

    @Test
    void binlogParametersArePushedAtTenantLevel() {
        ObproxyClusterEntity cluster = cluster(ObproxyWorkMode.CONFIG_URL);
        ObproxyServerEntity server = proxy(cluster, VERSION);
        // A cluster-level init_sql for ob1 exists before the sync. The expected result shows its
        // value carried into the tenant-level init_sql with a DDL setting appended.
        proxy(server).setParameter(OdpParameter.builder().configLevel(ConfigLevel.LEVEL_CLUSTER).clusterName("ob1")
                .name("init_sql").value("set a=1").build());
        BinlogClusterEntity binlogCluster = new BinlogClusterEntity();
        // A unique host name; port 2983 is the one expected in binlog_service_ip below.
        binlogCluster.setAddress(unique("binlog") + ".example.com");
        binlogCluster.setPort(2983);
        persist(binlogCluster);
        BinlogInstanceEntity instance = new BinlogInstanceEntity();
        instance.setBinlogClusterId(binlogCluster.getId());
        instance.setName(unique("binlog"));
        instance.setClusterName("ob1");
        instance.setTenantName("t1");
        persist(instance);
        // The link row connects this proxy cluster to the binlog instance of tenant t1 in ob1.
        BinlogLinkEntity link = new BinlogLinkEntity();
        link.setObproxyClusterId(cluster.getId());
        link.setBinlogInstanceId(instance.getId());
        persist(link);

        // A StartNode, then the sync keyed on OBPROXY_SERVER_IDS.
        TemplateBuilder template = new TemplateBuilder().name("Sync obproxy binlog parameter")
                .addNode(new StartNode()).andThen(new SyncObproxyBinlogParameterTask(), ContextKey.OBPROXY_SERVER_IDS);
        assertThat(run(template, serverContext(cluster, List.of(server))).getStatus())
                .isEqualTo(TaskStatus.SUCCESSFUL);
        // A second run of the same template; expecting exactly two tenant parameters with the
        // suffix appended once shows the repeat neither appends again nor adds duplicates.
        assertThat(run(template, serverContext(cluster, List.of(server))).getStatus())
                .isEqualTo(TaskStatus.SUCCESSFUL);

        // Compares only tenant-level parameters of t1, written as name=value strings.
        assertThat(proxy(server).listParameters().stream()
                .filter(p -> p.getConfigLevel() == ConfigLevel.LEVEL_TENANT && "t1".equals(p.getTenantName()))
                .map(p -> p.getName() + "=" + p.getValue()))
                .containsExactlyInAnyOrder("init_sql=set a=1;set _show_ddl_in_compat_mode = 1;",
                        "binlog_service_ip=" + binlogCluster.getAddress() + ":2983");
    }

    /**
     * merge returns the managed copy with the version saved, and the proxy is started from that
     * copy.
     */
    private ObproxyServerEntity proxy(ObproxyClusterEntity cluster, String version) {
        ObproxyServerEntity server = server(cluster, host(), ObproxyServerStatus.RUNNING);
        server.setVersion(version);
        ObproxyServerEntity saved = inTransaction(() -> entityManager.merge(server));
        startProxy(saved);
        return saved;
    }

    /**
     * orElseThrow fails the test when no simulated proxy answers at the server's ip and SQL port.
     */
    private static SimulatedProxy proxy(ObproxyServerEntity server) {
        return SimulatedProxy.at(server.getIp(), server.getSqlPort()).orElseThrow();
    }

    private static Context serverContext(ObproxyClusterEntity cluster, List<ObproxyServerEntity> servers) {
        Context context = new Context();
        context.put(ContextKey.OBPROXY_CLUSTER_ID, cluster.getId().toString());
        context.putList(ContextKey.OBPROXY_SERVER_IDS,
                servers.stream().map(s -> s.getId().toString()).collect(Collectors.toList()));
        return context;
    }
}
