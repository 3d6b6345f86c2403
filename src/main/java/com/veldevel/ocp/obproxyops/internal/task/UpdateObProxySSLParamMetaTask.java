/*
 * Records enable_client_ssl and enable_server_ssl in the cluster's parameter change meta, then
 * pushes the parameters to each server of the cluster. Both values are "true" for the ENABLE
 * scenario and "false" for any other scenario. The sync runs after the meta update, using the
 * cluster's parameter version read after that update. Rollback leaves both the meta and the
 * servers as they are.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.constant.obproxy.ObproxyOperationSSLScenario;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obproxyops.ObproxyParameterService;
import com.veldevel.ocp.obproxyops.param.ChangeObproxyParameterParam;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UpdateObProxySSLParamMetaTask implements Subtask {

    @Override
    public String getName() {
        return "Update obproxy ssl parameters meta info";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.OBPROXY_CLUSTER_ID);
        // Enum.valueOf throws when the context string is not an exact constant name, and throws
        // NullPointerException when it is null.
        ObproxyOperationSSLScenario scenario = ObproxyOperationSSLScenario
                .valueOf(ctx.get(ContextKey.OBPROXY_OPERATION_SSL_SCENARIO));
        // Any scenario other than ENABLE gives false, so both parameters are turned off.
        boolean value = scenario.equals(ObproxyOperationSSLScenario.ENABLE);
        log.info("Change obproxy cluster parameter {}、{} meta info value to {}", "enable_client_ssl",
                "enable_server_ssl", value);
        ObproxyParameterService obproxyParameterService = Beans.obproxyParameterService();
        List<ChangeObproxyParameterParam> params = Arrays.asList(
                buildChangeObproxyParameterParam("enable_client_ssl", Boolean.toString(value)),
                buildChangeObproxyParameterParam("enable_server_ssl", Boolean.toString(value)));

        // The meta is written before the cluster is re-read, so the version passed to each sync is
        // the one read after this update.
        obproxyParameterService.updateChangeMetaInfo(clusterId, params);

        // sync
        ObproxyClusterEntity obproxyCluster
                = Beans.obproxyDaoManager().nullSafeGetCluster(clusterId);
        // A null server list skips the sync, and an empty list does nothing.
        if (obproxyCluster.getServers() != null) {
            for (ObproxyServerEntity server : obproxyCluster.getServers()) {
                // Servers are synced one at a time; an exception stops the loop and leaves the
                // remaining servers unsynced.
                obproxyParameterService.syncObproxyParameter(clusterId, server.getId(), obproxyCluster.getParameterVersion());
            }
        }
        return ctx;
    }

    /**
     * Sets only the name and the new value; every other field of the request keeps its default.
     */
    public ChangeObproxyParameterParam buildChangeObproxyParameterParam(String name, String value) {
        ChangeObproxyParameterParam param = new ChangeObproxyParameterParam();
        param.setNewValue(value);
        param.setName(name);
        return param;
    }

    @Override
    public Context rollback(Context ctx) {
        // No need to do anything when rollback
        return ctx;
    }

    @Override
    public void cancel() {

    }

}
