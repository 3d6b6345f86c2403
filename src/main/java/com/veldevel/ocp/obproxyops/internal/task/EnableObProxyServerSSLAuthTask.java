/*
 * Turns on SSL for one obproxy server. It first points the proxy at certificate files in a wallet
 * directory under the server's run path, then switches on client-side and server-side SSL. The
 * server id is read from the context and resolved to its metadb record, which supplies the run
 * path. Rollback is prohibited and does nothing, so a partial run leaves whatever settings were
 * already written.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.odpsdk.OdpOperator;
import com.veldevel.ocp.odpsdk.model.SecurityConfig;
import com.veldevel.ocp.service.obproxy.SystemOdpOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class EnableObProxyServerSSLAuthTask implements Subtask {

    @Override
    public String getName() {
        return "Enable obproxy server ssl authentication";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public Context run(Context ctx) {
        String serverIdStr = ContextUtils.get(ctx, ContextKey.OBPROXY_SERVER_ID, ContextKey.OBPROXY_SERVER_IDS);
        Long serverId = Long.parseLong(serverIdStr);
        ObproxyServerEntity obproxyServer = Beans.obproxyDaoManager().nullSafeGetServer(serverId);

        log.info("Enable ssl authentication for obproxy server:{}", obproxyServer.getAddress());
        SystemOdpOperatorFactory systemOdpOperatorFactory = Beans.systemOdpOperatorFactory();
        OdpOperator odpOperator = systemOdpOperatorFactory.createOdpOperator(serverId);

        // The wallet sits directly under the recorded run path. For example, run path
        // "/home/admin/obproxy" gives "/home/admin/obproxy/wallet/ca.pem", ".../proxy-cert.pem"
        // and ".../proxy-key.pem". A null run path makes Paths.get throw NullPointerException
        // before anything is written.
        Path walletPath = Paths.get(obproxyServer.getRunPath()).resolve("wallet");
        SecurityConfig config = new SecurityConfig();
        config.setSourceType("FILE");
        config.setCaPath(walletPath.resolve("ca.pem").toString());
        config.setServerCertPath(walletPath.resolve("proxy-cert.pem").toString());
        config.setPrivateKeyPath(walletPath.resolve("proxy-key.pem").toString());
        // The certificate locations are sent before the SSL switches, so the proxy already knows
        // them when SSL is turned on below. Swapping the order would enable SSL while the file
        // paths are still unset.
        odpOperator.setSecurityConfig(config);

        // The client switch is written before the server switch. If the second write fails, only
        // client SSL ends up enabled.
        odpOperator.setParameter("enable_client_ssl", "true");
        odpOperator.setParameter("enable_server_ssl", "true");
        log.info("Enable ssl authentication for obproxy server:{} success", obproxyServer.getAddress());
        return ctx;
    }

    @Override
    public boolean prohibitRollback() {
        return true;
    }

    @Override
    public int getRetryCount() {
        return 3;
    }

    @Override
    public Context rollback(Context ctx) {
        // Do nothing intentionally
        return ctx;
    }

    @Override
    public void cancel() {
        // do nothing
    }
}
