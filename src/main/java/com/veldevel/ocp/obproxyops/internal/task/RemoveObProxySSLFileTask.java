/*
 * Removes the SSL certificate files of one obproxy server through the agent on that server's host.
 * The server id is read from the context as a string and resolved to its entity. The entity's run
 * path and run user form the removal request. Rollback returns the context unchanged, and
 * prohibitRollback reports true.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import static com.veldevel.ocp.core.task.common.ContextKey.OBPROXY_SERVER_ID;
import static com.veldevel.ocp.core.task.common.ContextKey.OBPROXY_SERVER_IDS;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.obproxy.request.RemoveObProxySSLCertificateRequest;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RemoveObProxySSLFileTask implements Subtask {

    @Override
    public String getName() {
        return "Remove obproxy server SSL file";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public Context run(Context ctx) {
        // Reads the server id using both the single-id key and the id-list key.
        String serverIdStr = ContextUtils.get(ctx, OBPROXY_SERVER_ID, OBPROXY_SERVER_IDS);
        // A value that is not numeric makes parseLong throw NumberFormatException before any
        // remote call.
        Long serverId = Long.parseLong(serverIdStr);
        ObproxyServerEntity serverEntity = Beans.obproxyDaoManager().nullSafeGetServer(serverId);

        log.info("Remove obproxy server {} SSL files", serverEntity.getAddress());
        AgentExecutor agentExecutor = Beans.remoteExecutorFactory().createAgentExecutor(serverEntity.getHostId());
        // The run path and run user from the entity tell the agent which deployment's certificate
        // files to remove.
        agentExecutor.removeObProxySSLCertificate(RemoveObProxySSLCertificateRequest.builder()
                .runPath(serverEntity.getRunPath())
                .runUser(serverEntity.getRunUser())
                .build());
        log.info("Remove obproxy server {} SSL files success", serverEntity.getAddress());

        return ctx;
    }

    /**
     * Performs no undo, because the removed files are not restored.
     */
    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    /**
     * Returning true marks this subtask as one that must not be rolled back.
     */
    @Override
    public boolean prohibitRollback() {
        return true;
    }

    @Override
    public void cancel() {}
}
