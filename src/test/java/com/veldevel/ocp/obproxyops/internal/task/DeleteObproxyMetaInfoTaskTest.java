/*
 * Checks two ways a proxy cluster leaves management. In a delete, the template removes the servers
 * from the load-balancer pool, drops client load-balance info and then deletes the metadata. In a
 * move-out, only the metadata goes. Both templates read the cluster id, the whole-cluster flag and
 * the server ids (as strings) from the context built by context. After the move-out, the test
 * looks up the LB objects the way a new cluster taking over the same VIP would, and expects the
 * same pool and instance to be bound to that cluster.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import static com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus.RUNNING;
import static com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode.CONFIG_URL;
import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyClusterLBInstanceRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyClusterRepository;
import com.veldevel.ocp.core.model.obproxy.LBInstance;
import com.veldevel.ocp.core.model.obproxy.ObproxyAddressAndPortWrapper;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.model.TaskStatus;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.obproxyops.ObproxyTestSupport;
import com.veldevel.ocp.obproxyops.internal.app.task.DeleteObproxyClientLoadBalanceInfoTask;
import com.veldevel.ocp.obproxyops.internal.lb.task.RemoveObproxyFromLBResourcePoolTask;
import com.veldevel.ocp.obproxyops.lb.param.LBInstanceConfigParam;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Deleting or moving out a cluster and what it leaves on the load balancer.
 */
class DeleteObproxyMetaInfoTaskTest extends ObproxyTestSupport {

    @Autowired
    private ObproxyClusterLBInstanceRepository lbInstanceRepository;

    @Autowired
    private ObproxyClusterRepository clusterRepository;

    @Test
    void deleteClusterRemovesItsServersFromTheLbAndItsLbInstances() {
        ObproxyClusterEntity cluster = cluster(CONFIG_URL);
        ObproxyServerEntity a = server(cluster, host(), RUNNING);
        ObproxyServerEntity b = server(cluster, host(), RUNNING);
        LBInstance instance = lbInstance(cluster, Map.of());
        // Both servers join the pool so the delete has pool entries to remove; empty weights
        // afterwards mean the entries are gone, not just set to 0.
        Stream.of(a, b).forEach(s -> obproxyLbService.addObproxyToResourcePool(null, s.getId()));

        // true as the whole-cluster flag, so the cluster row must go as well as the servers.
        assertThat(delete(cluster, true, a, b)).isEqualTo(TaskStatus.SUCCESSFUL);
        assertThat(weights(a)).isEmpty();
        assertThat(weights(b)).isEmpty();
        assertThat(clusterRepository.findById(cluster.getId())).isEmpty();
        // Both the lbManager lookup and the repository rows for the instance must be empty after
        // the delete.
        assertThat(lbManager.queryObject(instance.getId())).isEmpty();
        assertThat(lbInstanceRepository.findAllByLbInstanceId(instance.getId())).isEmpty();
    }

    @Test
    void moveOutKeepsTheLbObjectsButDropsTheirMetadata() {
        ObproxyClusterEntity cluster = cluster(CONFIG_URL);
        ObproxyServerEntity server = server(cluster, host(), RUNNING);
        LBInstance instance = lbInstance(cluster, Map.of());
        obproxyLbService.addObproxyToResourcePool(null, server.getId());

        // Only a prepare step keyed on OBPROXY_SERVER_IDS and the move-out metadata step run here;
        // unlike delete, there is no pool-removal step.
        assertThat(run(new TemplateBuilder().name("Move out obproxy cluster")
                .andThen(new PrepareMoveOutObproxyTask(), ContextKey.OBPROXY_SERVER_IDS)
                .andThen(new DeleteObproxyMetaInfoWhenMoveOutTask()), context(cluster, true, server)).getStatus())
                .isEqualTo(TaskStatus.SUCCESSFUL);
        assertThat(clusterRepository.findById(cluster.getId())).isEmpty();
        // This lookup is empty here too, yet the real-server lookup below still finds the server,
        // so an empty result does not by itself show the LB object was removed.
        assertThat(lbManager.queryObject(instance.getId())).isEmpty();
        assertThat(lbInstanceRepository.findAllByLbInstanceId(instance.getId())).isEmpty();

        // still on the LB with the server behind it, and a cluster taking it over gets the same objects
        Map<String, Object> config = Map.of("vip", instance.getConfig().get("vip"), "port", 3306);
        ObproxyClusterEntity takeover = cluster(CONFIG_URL);
        Long serviceId = instance.getLbService().getId();
        // Under the same LB service, the real servers found for the new cluster are exactly the
        // moved-out server's ip and SQL port.
        assertThat(obproxyLbService.findRealServerListOfLbInstance(serviceId, takeover.getId(), config))
                .containsExactly(new ObproxyAddressAndPortWrapper(server.getIp(), server.getSqlPort()));
        LBInstanceConfigParam param = new LBInstanceConfigParam();
        param.setServiceId(serviceId);
        param.setConfig(config);
        // Registering that config for the takeover cluster returns the existing pool id rather
        // than a new one.
        assertThat(obproxyLbService.addLBInstanceMetaOfCluster(takeover.getId(), List.of(param)))
                .containsExactly(instance.getPoolId());
        // The takeover cluster now lists the old instance id as its only instance.
        assertThat(obproxyLbService.listLBInstance(takeover.getId())).extracting(LBInstance::getId)
                .containsExactly(instance.getId());
    }

    /**
     * Runs the four-step delete template for the given servers and whole-cluster flag, and returns
     * its final status.
     */
    private TaskStatus delete(ObproxyClusterEntity cluster, boolean wholeCluster, ObproxyServerEntity... servers) {
        return run(new TemplateBuilder().name("Delete obproxy server")
                .andThen(new PrepareDeleteObproxyTask(), ContextKey.OBPROXY_SERVER_IDS)
                .andThen(new RemoveObproxyFromLBResourcePoolTask(), ContextKey.OBPROXY_SERVER_IDS)
                .andThen(new DeleteObproxyClientLoadBalanceInfoTask())
                .andThen(new DeleteObproxyMetaInfoTask()), context(cluster, wholeCluster, servers)).getStatus();
    }

    private static Context context(ObproxyClusterEntity cluster, boolean wholeCluster, ObproxyServerEntity... servers) {
        Context context = new Context();
        context.put(ContextKey.OBPROXY_CLUSTER_ID, cluster.getId());
        context.put(ContextKey.OBRPOXY_NEED_DELETE_CLUSTER, wholeCluster);
        context.putList(ContextKey.OBPROXY_SERVER_IDS,
                Stream.of(servers).map(s -> s.getId().toString()).collect(Collectors.toList()));
        return context;
    }
}
