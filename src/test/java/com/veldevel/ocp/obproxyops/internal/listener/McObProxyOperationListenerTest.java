/*
 * Checks, with multi-cluster mode switched on only inside one test, that publishing a
 * cluster-created event records the proxy cluster with the leader's multi-cluster operation
 * manager. It also checks that deleting the cluster through the proxy service removes that record.
 * Before that, it checks that the adapter keeps a link to an unregistered OB cluster on the local
 * side of its pair. When the shared Spring context has no OcpClusterManager, the test registers
 * one with a single leader cluster of id 1, and the record lookups use that id.
 */
package com.veldevel.ocp.obproxyops.internal.listener;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.enums.OcpClusterRole;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obproxyops.McObProxyAdapter;
import com.veldevel.ocp.obproxyops.ObproxyTestSupport;
import com.veldevel.ocp.obproxyops.internal.ObproxyServiceImpl;
import com.veldevel.ocp.obproxyops.internal.listener.event.CreateObProxyClusterEvent;
import com.veldevel.ocp.obproxyops.param.ObLinkParam;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The multi-cluster record of created and deleted clusters, and the local and remote split of links by it.
 */
class McObProxyOperationListenerTest extends ObproxyTestSupport {

    @Autowired
    private ConfigurableApplicationContext applicationContext;

    @Autowired
    private OcpClusterProperty ocpClusterProperty;

    @Autowired
    private ObproxyServiceImpl obproxyService;

    @Autowired
    private McObProxyAdapter mcObProxyAdapter;

    /**
     * Multi-cluster mode is a setting; the shared test context turns it on here for this one job.
     */
    @Test
    void multiClusterRecordFollowsCreatedAndDeletedClusters() {
        // The registered singleton outlives the test in the shared context, so this check makes
        // the registration happen at most once per context.
        if (applicationContext.getBeanNamesForType(OcpClusterManager.class).length == 0) {
            OcpClusterManager manager = new OcpClusterManager();
            // One cluster, id 1, in the LEADER role and set as current; the getMcObProxyCluster
            // lookups below pass the same 1L.
            manager.setClusters(List.of(new OcpCluster(1L, "ocp-1", OcpClusterRole.LEADER)));
            manager.setCurrentClusterId(1L);
            applicationContext.getBeanFactory().registerSingleton("ocpClusterManager", manager);
        }
        // a link to an OB cluster that the registry does not hold stays local
        ObLinkParam unregistered = new ObLinkParam();
        unregistered.setClusterName(unique("ob"));
        // The pair is local on the left and remote on the right: the one param must land on the
        // left, and the right must be empty.
        assertThat(mcObProxyAdapter.splitObLinkParm(List.of(unregistered)))
                .isEqualTo(Pair.of(List.of(unregistered), List.of()));

        ObproxyClusterEntity cluster = cluster(ObproxyWorkMode.CONFIG_URL);
        // The minimum version is set on the in-memory entity that the event carries.
        cluster.setMinVersion("4.3.1.0");
        // The private flag is flipped by reflection on the shared property bean; the finally block
        // turns it off so later tests in the same context see the mode disabled.
        ReflectionTestUtils.setField(ocpClusterProperty, "multiClusterModeEnabled", true);
        try {
            // The assertion right after this call relies on the listener having run by the time
            // publishEvent returns.
            BeanUtils.publishEvent(CreateObProxyClusterEvent.source(cluster));
            // Looked up by manager cluster id 1 and the proxy cluster's id; the recorded name must
            // equal the entity's name.
            assertThat(OcpMultiClusterOperationManagers.getLeaderMcObProxyClusterOperationManager()
                    .getMcObProxyCluster(1L, cluster.getId()).getName()).isEqualTo(cluster.getName());

            // Deletion goes through the service, not through an event the test publishes, so the
            // service call alone must lead to the record being removed.
            obproxyService.deleteObproxyCluster(cluster.getId());
            assertThat(OcpMultiClusterOperationManagers.getLeaderMcObProxyClusterOperationManager()
                    .getMcObProxyCluster(1L, cluster.getId())).isNull();
        } finally {
            // Sets false outright instead of the value read before the test.
            ReflectionTestUtils.setField(ocpClusterProperty, "multiClusterModeEnabled", false);
        }
    }
}
