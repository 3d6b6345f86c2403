/*
 * Checks that the drain subtask sets the load-balancer weight of a running server to 0 and that
 * the restore subtask sets it back. The single test builds a config-URL cluster with one RUNNING
 * server and one server given the OFFLINE LB status, and adds both to the resource pool. It then
 * drains and restores them. Finally it drains again with an OFFLINE_SETTING server in the list.
 * Each step runs one subtask alone through the run helper, which puts the chosen servers' ids in
 * the context.
 */
package com.veldevel.ocp.obproxyops.internal.lb.task;

import static com.veldevel.ocp.core.constant.obproxy.ObproxyLBStatus.OFFLINE;
import static com.veldevel.ocp.core.constant.obproxy.ObproxyLBStatus.OFFLINE_SETTING;
import static com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus.RUNNING;
import static com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode.CONFIG_URL;
import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.model.TaskStatus;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.obproxyops.ObproxyTestSupport;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Draining and restoring the LB traffic of online servers.
 */
class PreventOdpFromAcceptingRequestTaskTest extends ObproxyTestSupport {

    @Test
    void drainAndRestoreTrafficOfOnlineServers() {
        ObproxyClusterEntity cluster = cluster(CONFIG_URL);
        ObproxyServerEntity online = server(cluster, host(), RUNNING);
        // lbServer takes an LB status rather than a server run status; this server stays at weight
        // 0 through the restore below.
        ObproxyServerEntity offline = lbServer(cluster, OFFLINE);
        lbInstance(cluster, Map.of());
        // Both servers join the pool, so each has a weight entry that the assertions can read
        // back.
        obproxyLbService.addObproxyToResourcePool(null, online.getId());
        obproxyLbService.addObproxyToResourcePool(null, offline.getId());

        assertThat(run(new PreventOdpFromAcceptingRequestTask(), online, offline)).isEqualTo(TaskStatus.SUCCESSFUL);
        // containsExactly means the server has one pool entry, and draining set that entry to 0.
        assertThat(weights(online)).containsExactly("0");
        assertThat(run(new RestoreObproxyLBStatusTask(), online, offline)).isEqualTo(TaskStatus.SUCCESSFUL);
        assertThat(weights(online)).containsExactly("100");
        // Restore only raised the server that had been online; the offline server passed in the
        // same run is still at 0.
        assertThat(weights(offline)).containsExactly("0");

        // a server whose online/offline change has not finished fails the drain, which is rolled back
        ObproxyServerEntity setting = lbServer(cluster, OFFLINE_SETTING);
        assertThat(run(new PreventOdpFromAcceptingRequestTask(), online, setting)).isEqualTo(TaskStatus.FAILED);
        // The online server, not the failing one, is checked, to show the failed run did not leave
        // it at 0.
        assertThat(weights(online)).containsExactly("100");
    }

    /**
     * Wraps one subtask in a one-node template, puts the given servers' ids as strings under
     * OBPROXY_SERVER_IDS and returns the final task status. The drain and restore subtasks both
     * run through this helper.
     */
    private TaskStatus run(Subtask subtask, ObproxyServerEntity... servers) {
        Context context = new Context();
        context.putList(ContextKey.OBPROXY_SERVER_IDS,
                Stream.of(servers).map(s -> s.getId().toString()).collect(Collectors.toList()));
        return run(new TemplateBuilder().name("Drain obproxy").addNode(subtask), context).getStatus();
    }
}
