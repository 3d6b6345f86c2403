/*
 * Changes the root@proxysys password on one obproxy server by writing the new value to its
 * obproxy_sys_password parameter. The server id and the new password come from the context.
 * Rollback does nothing, so a password written to the proxy stays in place.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.odpsdk.OdpOperator;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ModifyOdpProxysysPasswdTask implements Subtask {

    @Override
    public String getName() {
        return "Modify odp proxysys password";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        // Uses the dedicated server-id helper instead of reading the parallel OBPROXY_SERVER_IDS
        // entry.
        Long serverId = ContextUtils.getObproxyServerId(ctx);
        ObproxyServerEntity server = Beans.obproxyDaoManager().nullSafeGetServer(serverId);
        log.info("Modify root@proxysys password of odp server:{}", server.getIp());

        String newPassword = ContextUtils.getContextValue(ctx, ContextKey.OBPROXY_PROXYSYS_PASSWORD);

        // The operator is built from the loaded entity rather than from the id, so it works on the
        // same server record that is logged above.
        OdpOperator odpOperator = Beans.systemOdpOperatorFactory().createOdpOperator(server);
        // The new password is passed as is. It is not checked for null here, so a missing value
        // goes straight to setParameter.
        odpOperator.setParameter("obproxy_sys_password", newPassword);
        log.info("Modify root@proxysys password of odp server:{} success", server.getIp());
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        // The password change is not rolled back.
        return ctx;
    }

    @Override
    public void cancel() {}

}
