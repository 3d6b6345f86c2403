/*
 * Checks that the proxyro connection check succeeds only for OB clusters where a proxyro user with
 * the given password exists. One simulated cluster gets that user in its sys tenant and the other
 * does not, and the manager is expected to split them into success and failure lists and report
 * overall failure.
 */
package com.veldevel.ocp.obproxyops.internal;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.obproxy.CheckObLinkResult;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.obproxyops.ObproxyOperationManager;
import com.veldevel.ocp.obproxyops.ObproxyTestSupport;
import com.veldevel.ocp.obsdk.SimulatedObCluster;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The check that a cluster's proxyro user and password reach its OB clusters.
 */
class ObproxyProxyroConnectionTest extends ObproxyTestSupport {

    @Autowired
    private ObproxyOperationManager obproxyOperationManager;

    @Test
    void clusterWithProxyroAndItsPasswordPassesOneWithoutItFails() {
        ObClusterEntity withProxyro = obCluster(null);
        // find returns an Optional, so orElseThrow fails the test at once if no simulated cluster
        // matches this name and id; the user is then added to its sys tenant.
        SimulatedObCluster.find(withProxyro.getName(), withProxyro.getObClusterId()).orElseThrow()
                .addUser("sys", "proxyro", "Proxyro#1");
        // This cluster gets no proxyro user, so it should land in the failed list.
        ObClusterEntity withoutProxyro = obCluster(null);

        CheckObLinkResult<ClusterInfo> result =
                obproxyOperationManager.checkProxyroConnection("Proxyro#1", List.of(withProxyro, withoutProxyro));

        // A single failing cluster makes the overall result unsuccessful, even though the other
        // cluster passed.
        assertThat(result.getSuccessful()).isFalse();
        assertThat(result.getSuccessList()).extracting(ClusterInfo::getName).containsExactly(withProxyro.getName());
        assertThat(result.getFailedList()).extracting(ClusterInfo::getName)
                .containsExactly(withoutProxyro.getName());
        // The cluster that passed above now fails with a different password, so the check depends
        // on the password and not only on the user existing.
        assertThat(obproxyOperationManager.checkProxyroConnection("Wrong#1", List.of(withProxyro)).getSuccessful())
                .isFalse();
    }
}
