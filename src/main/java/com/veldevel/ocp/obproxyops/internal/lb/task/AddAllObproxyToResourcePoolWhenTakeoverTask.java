/*
 * Subtask run when an obproxy cluster is taken over: it loads the cluster for the context id and
 * adds each of its servers to the load balance resource pools. The cluster is looked up through
 * nullSafeGetCluster, and servers are added in whatever order the entity's server set iterates.
 * Rollback only logs and the task forbids rollback, so servers added here stay in the pools if a
 * later step fails.
 */
package com.veldevel.ocp.obproxyops.internal.lb.task;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obproxyops.ObproxyService;
import com.veldevel.ocp.obproxyops.lb.ObproxyLbService;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Set;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AddAllObproxyToResourcePoolWhenTakeoverTask implements Subtask {

    @Override
    public String getName() {
        return "Add all obproxy to load balance resource pool";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context c) {
        Long obproxyClusterId = ContextUtils.getContextLongValue(c, ContextKey.OBPROXY_CLUSTER_ID);
        ObproxyService obproxyService = Beans.obproxyService();
        ObproxyClusterEntity obproxyClusterEntity = obproxyService.nullSafeGetCluster(obproxyClusterId);
        Set<ObproxyServerEntity> obproxyServerEntitySet = obproxyClusterEntity.getServers();
        ObproxyLbService obproxyLbService = BeanUtils.getBean(ObproxyLbService.class);
        for (ObproxyServerEntity entity : obproxyServerEntitySet) {
            log.info("Try to add obproxy:{} to all resource pool.", entity.getIp());
            // A null pool id is passed, which the log line above describes as adding the server to
            // all resource pools; which pools those are is decided by the service.
            obproxyLbService.addObproxyToResourcePool(null, entity.getId());
        }
        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("Do nothing when rollback.");
        return c;
    }

    @Override
    public void cancel() {

    }

    /**
     * Returning true asks the task runtime not to roll this step back, which matches the rollback
     * that only logs.
     */
    @Override
    public boolean prohibitRollback() {
        return true;
    }
}
