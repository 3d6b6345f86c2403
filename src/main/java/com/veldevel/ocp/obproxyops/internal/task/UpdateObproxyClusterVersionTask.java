/*
 * Refreshes the version details on a proxy cluster record, saves the record, then publishes a
 * CreateObProxyClusterEvent for it. Rollback does nothing, so the refreshed version stays in
 * place.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obproxyops.ObproxyService;
import com.veldevel.ocp.obproxyops.internal.listener.event.CreateObProxyClusterEvent;
import com.veldevel.ocp.obproxyops.internal.util.ObproxyVersionUtils;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UpdateObproxyClusterVersionTask implements Subtask {

    @Override
    public String getName() {
        return "Set obproxy cluster version";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        // The cluster id may come from either OBPROXY_CLUSTER_ID or OBPROXY_CLUSTER_IDS, so this
        // task works with both single-cluster and multi-cluster contexts.
        Long obproxyClusterId = ContextUtils.getLongValue(ctx, ContextKey.OBPROXY_CLUSTER_ID,
                ContextKey.OBPROXY_CLUSTER_IDS);
        ObproxyService obproxyService = Beans.obproxyService();
        ObproxyClusterEntity obproxyClusterEntity = obproxyService.nullSafeGetCluster(obproxyClusterId);
        // Changes the loaded entity in place; nothing is stored until saveCluster on the next
        // line.
        ObproxyVersionUtils.updateVersionMessageForProxyCluster(obproxyClusterEntity);
        Beans.obproxyDaoManager().saveCluster(obproxyClusterEntity);
        // Published only after saveCluster returns, so a failed save means no event is sent.
        BeanUtils.publishEvent(CreateObProxyClusterEvent.source(obproxyClusterEntity));
        return ctx;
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
