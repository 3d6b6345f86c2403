/*
 * Checks that the connect diagnoser turns a refused connection, found anywhere in an exception's
 * cause chain, into a NO_SERVER diagnosis carrying the server's address. A real failure comes from
 * the operator factory trying to reach a registered server for which no proxy was started. That
 * failure is then wrapped in another exception, so the diagnoser has to look past the top
 * exception. A bare exception whose message merely mentions a refused connection gives no
 * diagnosis.
 */
package com.veldevel.ocp.obproxyops.internal;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchException;

import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.obproxyops.ObproxyTestSupport;
import com.veldevel.ocp.obproxyops.internal.ObproxyServerConnectDiagnoser.Reason;
import com.veldevel.ocp.service.obproxy.SystemOdpOperatorFactory;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Diagnosis of a failed connection to a proxy server.
 */
class ObproxyServerConnectDiagnoserTest extends ObproxyTestSupport {

    @Autowired
    private SystemOdpOperatorFactory odpOperatorFactory;

    @Test
    void refusedConnectionInTheCauseChainMeansNoServer() {
        ObproxyServerEntity server = server(cluster(ObproxyWorkMode.CONFIG_URL), host(), ObproxyServerStatus.RUNNING);
        // catchException hands back the thrown exception instead of failing the test; nothing was
        // started for this server, so the connection attempt fails.
        Exception refused = catchException(() -> odpOperatorFactory.createOdpOperator(server.getId()));
        ObproxyServerConnectDiagnoser diagnoser = new ObproxyServerConnectDiagnoser();

        // The refused failure is only the cause here, so a match proves the diagnoser walks the
        // cause chain.
        assertThat(diagnoser.diagnose(new IllegalStateException("check failed", refused))).get().satisfies(d -> {
            assertThat(d.getReason()).isEqualTo(Reason.NO_SERVER);
            // The args hold the address as one ip:port string, while the diagnosis message holds
            // ip and port as two values, with the port as the integer 2883.
            assertThat(d.getArgs()).containsExactly(server.getIp() + ":2883");
            assertThat(d.getDiagnosisMessage().getReasonArgs()).containsExactly(server.getIp(), 2883);
        });
        // A message that only reads Connection refused, with no real cause behind it, yields an
        // empty Optional, so matching does not rest on message text alone.
        assertThat(diagnoser.diagnose(new IllegalStateException("Connection refused"))).isEmpty();
    }
}
