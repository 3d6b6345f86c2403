/*
 * Checks the precheck info that ObproxyHostBuilder builds for a host whose proxy is being taken
 * over into an RS-list proxy cluster. One test puts a single proxy of a TAKINGOVER server, aimed
 * at a linked OB cluster, on a host with a host type, and expects a pass with that link and
 * exporter port 2884. The other test starts a second proxy process on the same host and expects a
 * failure whose only cause is the process count. Both tests go through precheck, which passes the
 * cluster's stored ODP password and SQL port 2883.
 */
package com.veldevel.ocp.obproxyops.internal.takeover;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostTypeEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.executor.SimulatedHost;
import com.veldevel.ocp.obproxyops.ObproxyTestSupport;
import com.veldevel.ocp.obproxyops.model.ObproxyHostPrecheckInfo.FailedCause;
import com.veldevel.ocp.obproxyops.model.ObproxyHostPrecheckInfo;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The host precheck of a takeover.
 */
class ObproxyHostPrecheckTest extends ObproxyTestSupport {

    @Test
    void standardRunningProxyPasses() {
        ObproxyClusterEntity cluster = cluster(ObproxyWorkMode.RS_LIST);
        ObClusterEntity obCluster = obCluster(null);
        link(cluster, obCluster);
        // typedHost rather than host, so the host carries a persisted host type named standard.
        HostEntity host = typedHost();
        // startProxy returns the server, so pointAt can aim the running proxy at the OB cluster;
        // the single link in the result must be this cluster.
        pointAt(startProxy(server(cluster, host, ObproxyServerStatus.TAKINGOVER)), obCluster);

        ObproxyHostPrecheckInfo info = precheck(cluster, host);

        assertThat(info.getErrorMessages()).isEmpty();
        assertThat(info.isPassed()).isTrue();
        assertThat(info.getObproxyCount()).isEqualTo(1);
        assertThat(info.getObLinks()).singleElement()
                .satisfies(link -> assertThat(link.getObClusterId()).isEqualTo(obCluster.getObClusterId()));
        // The expected exporter port is 2884, while precheck is given 2883 as the SQL port.
        assertThat(info.getExporterPort()).isEqualTo(2884);
    }

    @Test
    void hostRunningTwoProxiesFailsWithTheCount() {
        ObproxyClusterEntity cluster = cluster(ObproxyWorkMode.RS_LIST);
        HostEntity host = typedHost();
        ObproxyServerEntity server = server(cluster, host, ObproxyServerStatus.TAKINGOVER);
        startProxy(server);
        SimulatedHost simulatedHost = SimulatedHost.of(host.getInnerIpAddress());
        // Creates the directory that the second proxy is given as its own.
        simulatedHost.mkdirs("/home/admin/obproxy2");
        // A second proxy started from the server's install path, with its remaining arguments
        // different from the first proxy's, so the host now runs two proxy processes.
        simulatedHost.startObproxy(server.getInstallPath(), "/home/admin/obproxy2", "admin", "other", 2893, null);

        ObproxyHostPrecheckInfo info = precheck(cluster, host);

        assertThat(info.isPassed()).isFalse();
        assertThat(info.getObproxyCount()).isEqualTo(2);
        // containsExactly means the count is the only cause reported, even though this test set up
        // no OB link.
        assertThat(info.getErrorMessages()).extracting(ObproxyHostPrecheckInfo.ErrorMessage::getFailedCause)
                .containsExactly(FailedCause.WRONG_PROXY_PROCESS_COUNT);
    }

    /**
     * host() plus a persisted HostTypeEntity named standard. merge inside a transaction writes the
     * type reference and returns the managed copy, which is what callers get and must use.
     */
    private HostEntity typedHost() {
        HostEntity host = host();
        HostTypeEntity type = new HostTypeEntity();
        type.setName("standard");
        host.setHostType(persist(type));
        return inTransaction(() -> entityManager.merge(host));
    }

    /**
     * Reads the cluster again by id through nullSafeGetCluster rather than using the test's own
     * entity. It passes an empty set and an empty list for the two collection arguments and
     * returns only the precheck part of the built host.
     */
    private ObproxyHostPrecheckInfo precheck(ObproxyClusterEntity cluster, HostEntity host) {
        return new ObproxyHostBuilder().buildObproxyHost(obproxyDaoManager.nullSafeGetCluster(cluster.getId()),
                Set.of(), List.of(), credentialService.acquireOdpPassword(cluster.getName()), host, 2883)
                .getPreCheckInfo();
    }
}
