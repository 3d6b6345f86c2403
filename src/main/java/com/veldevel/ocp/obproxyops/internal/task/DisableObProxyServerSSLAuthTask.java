/*
 * Turns off client-side and server-side SSL on one obproxy server by writing two parameters
 * through an ODP operator. The server id comes from the task context, and the server's metadb
 * record is used only to log its address. Rollback does nothing and is prohibited, so once either
 * parameter is written it stays written.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.odpsdk.OdpOperator;
import com.veldevel.ocp.service.obproxy.SystemOdpOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DisableObProxyServerSSLAuthTask implements Subtask {
    @Override
    public String getName() {
        return "Disable obproxy cluster ssl authentication";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public Context run(Context ctx) {
        String serverIdStr = ContextUtils.get(ctx, ContextKey.OBPROXY_SERVER_ID, ContextKey.OBPROXY_SERVER_IDS);
        // Long.parseLong throws NumberFormatException when the string is null or not a plain
        // decimal number, so a missing or malformed id fails the task here, before any operator is
        // created.
        Long serverId = Long.parseLong(serverIdStr);
        ObproxyServerEntity obproxyServer = Beans.obproxyDaoManager().nullSafeGetServer(serverId);
        log.info("Disable ssl authentication for obproxy server:{}", obproxyServer.getAddress());

        SystemOdpOperatorFactory systemOdpOperatorFactory = Beans.systemOdpOperatorFactory();
        OdpOperator odpOperator = systemOdpOperatorFactory.createOdpOperator(serverId);

        // The two switches are written one after the other with no undo. If the second write
        // fails, the proxy is left with client SSL off and server SSL still on.
        odpOperator.setParameter("enable_client_ssl", "false");
        odpOperator.setParameter("enable_server_ssl", "false");
        log.info("Disable ssl authentication for obproxy server:{} success", obproxyServer.getAddress());
        return ctx;
    }

    @Override
    public boolean prohibitRollback() {
        // Returns true, which goes with the rollback below that leaves the proxy untouched.
        return true;
    }

    @Override
    public int getRetryCount() {
        return 3;
    }

    @Override
    public Context rollback(Context ctx) {
        // Do nothing
        return ctx;
    }

    @Override
    public void cancel() {}
}
