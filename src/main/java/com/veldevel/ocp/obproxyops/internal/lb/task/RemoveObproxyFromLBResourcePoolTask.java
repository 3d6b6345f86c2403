/*
 * Subtask that removes one obproxy server from the load balance resource pools and, on rollback,
 * adds it back only if no resource for it is found. The server id comes from ContextUtils in both
 * steps.
 */
package com.veldevel.ocp.obproxyops.internal.lb.task;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.lb.manager.LBManager;
import com.veldevel.ocp.lb.manager.model.LBObjectType;
import com.veldevel.ocp.obproxyops.lb.ObproxyLbService;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RemoveObproxyFromLBResourcePoolTask implements Subtask {

    @Override
    public String getName() {
        return "remove obproxy from load balance resource pool";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context c) {
        ObproxyLbService obproxyLbService = BeanUtils.getBean(ObproxyLbService.class);
        Long serverId = ContextUtils.getObproxyServerId(c);
        // A null pool id is passed, so the service chooses which pools the server is removed from.
        obproxyLbService.removeObproxyFromResourcePool(null, serverId);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        LBManager lbManager = BeanUtils.getBean(LBManager.class);
        Long serverId = ContextUtils.getObproxyServerId(c);
        // The LB manager is queried for LB_RESOURCE objects of type "odp" with this server id. Any
        // result means the resource still exists, for example when run failed before removing it,
        // so rollback re-adds the server only when the query returns nothing.
        if (lbManager.queryObject("odp", serverId, LBObjectType.LB_RESOURCE).size() > 0) {
            log.info("resource exists, do nothing");
        } else {
            log.info("resource deleted, add it to resource pool");
            ObproxyLbService obproxyLbService = BeanUtils.getBean(ObproxyLbService.class);
            obproxyLbService.addObproxyToResourcePool(null, serverId);
        }
        return c;
    }

    @Override
    public void cancel() {

    }
}
