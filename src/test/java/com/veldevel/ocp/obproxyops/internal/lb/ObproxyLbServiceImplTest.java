/*
 * Drives the obproxy LB service against the load-balancer manager and the metadb. It covers LB
 * services per factory, LB instances bound to a cluster, and the resource pools whose entries
 * carry each server's weight. After each call the tests check both sides: the manager through
 * lbManager.queryObject and listAllService, the metadb through the two repositories. Failing calls
 * are checked for what they leave behind: no evicted service or instance remains, a refused weight
 * change is undone, and a deleted instance's cluster binding is gone.
 */
package com.veldevel.ocp.obproxyops.internal.lb;

import static com.veldevel.ocp.core.constant.obproxy.ObproxyLBStatus.OFFLINE;
import static com.veldevel.ocp.core.constant.obproxy.ObproxyLBStatus.ONLINE;
import static com.veldevel.ocp.core.constant.obproxy.ObproxyLBStatus.ONLINE_SETTING;
import static com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus.RUNNING;
import static com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode.CONFIG_URL;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterLockStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyLBStatus;
import com.veldevel.ocp.core.exception.LBServiceException;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyClusterLBInstanceRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.core.model.obproxy.LBInstance;
import com.veldevel.ocp.core.model.obproxy.LBService;
import com.veldevel.ocp.core.model.obproxy.ObproxyAddressAndPortWrapper;
import com.veldevel.ocp.core.task.engine.model.TaskStatus;
import com.veldevel.ocp.lb.manager.model.LBObjectType;
import com.veldevel.ocp.obproxyops.ObproxyTestSupport;
import com.veldevel.ocp.obproxyops.lb.param.LBInstanceConfigParam;
import com.veldevel.ocp.obproxyops.lb.param.LBServiceConfigParam;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;

/**
 * LB services, instances and resource pools of a cluster on the load-balancer manager.
 */
class ObproxyLbServiceImplTest extends ObproxyTestSupport {

    /**
     * The factory name most tests use. Both listing services and the parsed config file report it
     * back.
     */
    private static final String OBLB = "oblbObjectFactory";

    /**
     * Used to read server rows fresh, since the service writes LB status to the metadb and not to
     * the test's entity objects.
     */
    @Autowired
    private ObproxyServerRepository serverRepository;

    /**
     * Holds the rows binding clusters to LB instances, which the failure and delete tests check.
     */
    @Autowired
    private ObproxyClusterLBInstanceRepository lbInstanceRepository;

    @Test
    void addListAndUpdateLbService() {
        // Listing by factory must return this service with the updated config.
        LBService added = obproxyLbService.addLBService(serviceParam(OBLB, Map.of("zone", "z1")));
        obproxyLbService.updateLBService(added.getId(), serviceParam(OBLB, Map.of("zone", "z2")));
        assertThat(obproxyLbService.listLBService(OBLB)).filteredOn(s -> s.getId().equals(added.getId()))
                .extracting(LBService::getConfig).containsExactly(Map.of("zone", "z2"));

        // a factory the LB does not know: the service begun for it is evicted again
        assertThatThrownBy(() -> obproxyLbService.addLBService(serviceParam("nlbObjectFactory", Map.of())))
                .isInstanceOf(LBServiceException.class);
        // A manager service's serviceType holds its factory name.
        assertThat(lbManager.listAllService()).noneMatch(s -> "nlbObjectFactory".equals(s.serviceType));
    }

    @Test
    void addLbInstanceRegistersEveryServerOfTheCluster() {
        ObproxyClusterEntity cluster = cluster(CONFIG_URL);
        ObproxyServerEntity online = server(cluster, host(), RUNNING);
        // lbServer makes a server that already has the given LB status, OFFLINE here.
        ObproxyServerEntity offline = lbServer(cluster, OFFLINE);
        LBInstanceConfigParam param = new LBInstanceConfigParam();
        param.setServiceId(obproxyLbService.addLBService(serviceParam(OBLB, Map.of())).getId());
        // Port 3306 here is what findLBAddressAndPort later reports next to the domain name.
        param.setConfig(new HashMap<>(Map.of("vip", "10.2.0.1", "port", 3306)));
        param.setDomainName("db.example.com");

        // The task creates the instance and adds each server of the cluster to its pool. The
        // RUNNING server gets weight 100 and the OFFLINE one 0, as the next two assertions show.
        assertThat(waitForEnd(obproxyLbService.addLBInstanceAndAddResources(cluster.getId(), param)).getStatus())
                .isEqualTo(TaskStatus.SUCCESSFUL);
        assertThat(weights(online)).containsExactly("100");
        assertThat(weights(offline)).containsExactly("0");
        // The address reported for the cluster is the domain name, not the vip, paired with the
        // configured port.
        assertThat(obproxyLbService.findLBAddressAndPort(cluster))
                .containsExactly(new ObproxyAddressAndPortWrapper("db.example.com", 3306));

        LBInstance instance = obproxyLbService.listLBInstance(cluster.getId()).get(0);
        LBInstanceConfigParam update = new LBInstanceConfigParam();
        update.setDescription("primary");
        // Only the description is set, and the domain name keeps its value.
        obproxyLbService.updateLBInstance(instance.getId(), update);
        assertThat(obproxyLbService.listLBInstance(cluster.getId())).singleElement()
                .extracting(LBInstance::getDomainName, LBInstance::getDescription)
                .containsExactly("db.example.com", "primary");

        // a locked cluster takes no LB instance
        cluster.setStatus(ObproxyClusterLockStatus.LOCK);
        // The lock is written to the metadb in a transaction so the service sees it on its next
        // read.
        inTransaction(() -> entityManager.merge(cluster));
        assertThatThrownBy(() -> obproxyLbService.addLBInstance(cluster.getId(), param))
                .extracting("errorCode").isEqualTo(ErrorCodes.OBPROXY_CLUSTER_STATUS_NOT_VALID);
    }

    @Test
    void failedAddLeavesNoInstanceBehind() {
        ObproxyClusterEntity cluster = cluster(CONFIG_URL);
        // an SLB pool needs port and rsPool: the instance made just before it is evicted again
        LBInstanceConfigParam slb = new LBInstanceConfigParam();
        slb.setServiceId(obproxyLbService.addLBService(serviceParam("slbObjectFactory", Map.of())).getId());
        slb.setConfig(new HashMap<>(Map.of("lbId", "lb-1", "vip", "10.3.0.1", "networkType", "classic")));
        assertThatThrownBy(() -> obproxyLbService.addLBInstance(cluster.getId(), slb))
                .isInstanceOf(LBServiceException.class);
        // No LB_INSTANCE object is left in the manager under 'odp' for this cluster id.
        assertThat(lbManager.queryObject("odp", cluster.getId(), LBObjectType.LB_INSTANCE)).isEmpty();

        // an RPC pool and a server without RPC port: the task fails and its rollback deletes the instance
        server(cluster, host(), RUNNING);
        LBInstanceConfigParam rpc = new LBInstanceConfigParam();
        rpc.setServiceId(obproxyLbService.addLBService(serviceParam(OBLB, Map.of())).getId());
        rpc.setConfig(new HashMap<>(Map.of("vip", "10.3.0.2", "port", 3307, "mode", "rpc")));
        // The call returns a task. The failure shows only in the task's end status.
        assertThat(waitForEnd(obproxyLbService.addLBInstanceAndAddResources(cluster.getId(), rpc)).getStatus())
                .isEqualTo(TaskStatus.FAILED);
        // The rollback cleared both the manager's instance list and the metadb binding for the
        // cluster.
        assertThat(obproxyLbService.listLBInstance(cluster.getId())).isEmpty();
        assertThat(lbInstanceRepository.findAll()).noneMatch(r -> r.getObproxyClusterId().equals(cluster.getId()));
    }

    @Test
    void exportedInstanceConfigParsesBack() throws IOException {
        ObproxyClusterEntity cluster = cluster(CONFIG_URL);
        // The helper's instance config is kept so it can be compared after the export and parse
        // round trip.
        Map config = lbInstance(cluster, Map.of()).getConfig();

        // The export is read as a stream and wrapped as an upload, the form in which it would be
        // sent back.
        MockMultipartFile file = new MockMultipartFile("lb",
                obproxyLbService.exportLbInstanceConfig(cluster.getId()).getInputStream());
        // One exported instance parses into one entry, with the same config and OBLB as both
        // service type and service factory.
        assertThat(obproxyLbService.parseLbInstanceConfigFile(file)).singleElement().satisfies(i -> {
            assertThat(i.getConfig()).isEqualTo(config);
            assertThat(i.getServiceType()).isEqualTo(OBLB);
            assertThat(i.getLbService().getServiceFactoryName()).isEqualTo(OBLB);
        });

        // A file with the list header but a line the parser can't resolve is rejected with the
        // resolve-failed error code.
        assertThatThrownBy(() -> obproxyLbService.parseLbInstanceConfigFile(
                new MockMultipartFile("lb", "------LB Instance List------\nvip=1".getBytes())))
                .hasFieldOrPropertyWithValue("errorCode", ErrorCodes.LB_INSTANCE_CONFIG_FILE_RESOLVE_FAILED);
    }

    @Test
    void weightsTakeServersOutOfAndBackIntoRotation() {
        ObproxyClusterEntity cluster = cluster(CONFIG_URL);
        ObproxyServerEntity server = server(cluster, host(), RUNNING);
        lbInstance(cluster, Map.of());
        // A null pool id adds the server to every pool of the cluster, which here is the one
        // instance's pool.
        obproxyLbService.addObproxyToResourcePool(null, server.getId());

        // Clearing sets weight 0 and LB status OFFLINE. Restoring sets 100 and ONLINE.
        obproxyLbService.clearObproxiesWeight(cluster.getId(), List.of(server.getId()));
        assertThat(lbStatusOf(server)).isEqualTo(OFFLINE);
        assertThat(weights(server)).containsExactly("0");
        obproxyLbService.restoreObproxiesWeight(cluster.getId(), List.of(server.getId()));
        assertThat(lbStatusOf(server)).isEqualTo(ONLINE);
        assertThat(weights(server)).containsExactly("100");

        // a server still in a SETTING state is refused, and the whole call is undone
        ObproxyServerEntity setting = lbServer(cluster, ONLINE_SETTING);
        assertThatThrownBy(() -> obproxyLbService.clearObproxiesWeight(cluster.getId(),
                List.of(server.getId(), setting.getId())))
                .extracting("errorCode").isEqualTo(ErrorCodes.OBPROXY_SERVER_LB_STATUS_NOT_VALID);
        // server comes first in the list yet is still ONLINE, so its change was undone when
        // setting was refused.
        assertThat(lbStatusOf(server)).isEqualTo(ONLINE);
        assertThat(lbStatusOf(setting)).isEqualTo(ONLINE_SETTING);
    }

    @Test
    void addAndRemoveOneServerInThePools() {
        ObproxyClusterEntity cluster = cluster(CONFIG_URL);
        ObproxyServerEntity server = server(cluster, host(), RUNNING);
        // The RPC port gives the RPC-mode pool a port to use. The failure test shows that adding a
        // server without one to an RPC pool fails.
        server.setRpcPort(2885);
        inTransaction(() -> entityManager.merge(server));
        LBInstance sql = lbInstance(cluster, Map.of());
        lbInstance(cluster, Map.of("mode", "rpc"));

        // no pool id: every pool of the cluster, once, on the port of the pool's mode
        obproxyLbService.addObproxyToResourcePool(null, server.getId());
        // Called twice on purpose: the second call must not add a second resource to either pool.
        obproxyLbService.addObproxyToResourcePool(null, server.getId());
        // Queried by server id under 'odp', there is one resource per pool: 2885 from the RPC-mode
        // pool and 2883 from the other.
        assertThat(lbManager.queryObject("odp", server.getId(), LBObjectType.LB_RESOURCE))
                .extracting(s -> s.lbInstances.get(0).lbResourcePools.get(0).lbResources.get(0).info.path("port")
                        .asText()).containsExactlyInAnyOrder("2883", "2885");
        // A null pool id also removes the server from every pool, leaving no weights at all.
        obproxyLbService.removeObproxyFromResourcePool(null, server.getId());
        assertThat(weights(server)).isEmpty();

        obproxyLbService.addObproxyToResourcePool(sql.getPoolId(), server.getId());
        // With a pool id, only that pool gets the server, as one resource.
        assertThat(lbManager.queryObject(sql.getPoolId(), server.getId(), LBObjectType.LB_RESOURCE)).hasSize(1);
        obproxyLbService.removeObproxyFromResourcePool(sql.getPoolId(), server.getId());
        assertThat(weights(server)).isEmpty();
        // An unknown pool id raises NotFoundException instead of doing nothing.
        assertThatThrownBy(() -> obproxyLbService.addObproxyToResourcePool(-1L, server.getId()))
                .isInstanceOf(NotFoundException.class);
    }

    @Test
    void deleteInstancesOfACluster() {
        ObproxyClusterEntity cluster = cluster(CONFIG_URL);
        LBInstance first = lbInstance(cluster, Map.of());
        LBInstance second = lbInstance(cluster, Map.of());

        // only an instance id names an instance
        assertThatThrownBy(() -> obproxyLbService.deleteLBInstance(first.getPoolId(), false))
                .isInstanceOf(NotFoundException.class);
        // Deleting by instance id removes it from the cluster's list and removes its binding row,
        // leaving the second instance.
        obproxyLbService.deleteLBInstance(first.getId(), false);
        assertThat(obproxyLbService.listLBInstance(cluster.getId())).extracting(LBInstance::getId)
                .containsExactly(second.getId());
        assertThat(lbInstanceRepository.findAllByLbInstanceId(first.getId())).isEmpty();

        // Deletes every instance bound to the cluster. The second one is then gone from both the
        // manager and the repository.
        obproxyLbService.deleteAllLBInstanceOfCluster(cluster.getId(), false);
        assertThat(lbManager.queryObject(second.getId())).isEmpty();
        assertThat(lbInstanceRepository.findAllByLbInstanceId(second.getId())).isEmpty();
    }

    /**
     * Tests also pass factory names the LB does not know, to reach the failure paths.
     */
    private static LBServiceConfigParam serviceParam(String factory, Map<String, Object> config) {
        LBServiceConfigParam param = new LBServiceConfigParam();
        param.setServiceFactoryName(factory);
        param.setConfig(config);
        return param;
    }


    private ObproxyLBStatus lbStatusOf(ObproxyServerEntity server) {
        // orElseThrow fails the test if the server row is gone. Otherwise the status is the one
        // the service last wrote.
        return serverRepository.findById(server.getId()).orElseThrow().getLbStatus();
    }
}
