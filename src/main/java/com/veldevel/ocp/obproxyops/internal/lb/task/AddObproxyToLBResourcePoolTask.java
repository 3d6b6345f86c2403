/*
 * Subtask that adds one obproxy server to a load balance resource pool and, on rollback, removes
 * it again. Both run and rollback read the server id through ContextUtils and read the pool id
 * from the context only when its key is present, so the two calls always target the same pool and
 * server.
 */
package com.veldevel.ocp.obproxyops.internal.lb.task;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obproxyops.lb.ObproxyLbService;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AddObproxyToLBResourcePoolTask implements Subtask {

    @Override
    public String getName() {
        return "Add obproxy to load balance resource pool";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context c) {
        ObproxyLbService obproxyLbService = BeanUtils.getBean(ObproxyLbService.class);
        Long serverId = ContextUtils.getObproxyServerId(c);
        // When the pool key is missing, null is passed and the service chooses the pools, the same
        // convention the takeover and remove tasks use.
        Long resourcePoolId = c.contains(ContextKey.OBPROXY_LB_RESOURCE_POOL_ID) ?
            c.getLong(ContextKey.OBPROXY_LB_RESOURCE_POOL_ID) : null;
        obproxyLbService.addObproxyToResourcePool(resourcePoolId, serverId);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        ObproxyLbService obproxyLbService = BeanUtils.getBean(ObproxyLbService.class);
        Long serverId = ContextUtils.getObproxyServerId(c);
        Long resourcePoolId = c.contains(ContextKey.OBPROXY_LB_RESOURCE_POOL_ID) ?
            c.getLong(ContextKey.OBPROXY_LB_RESOURCE_POOL_ID) : null;
        obproxyLbService.removeObproxyFromResourcePool(resourcePoolId, serverId);
        return c;
    }

    @Override
    public void cancel() {

    }
}
