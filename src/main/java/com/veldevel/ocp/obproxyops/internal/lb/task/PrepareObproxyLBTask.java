/*
 * Subtask whose run step only logs whether the context holds a load balance instance id, while its
 * rollback deletes that instance. If a later step fails, the instance recorded in the context is
 * removed. Without the key, both steps only log and return the context unchanged.
 */
package com.veldevel.ocp.obproxyops.internal.lb.task;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obproxyops.lb.ObproxyLbService;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareObproxyLBTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare obproxy cluster load balance service";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context c) {
        // Run makes no service call and writes nothing, so the instance id must already have been
        // put into the context before this step.
        if (c.contains(ContextKey.OBPROXY_LB_INSTANCE_ID)) {
            log.info("lb instance found: {}", c.getLong(ContextKey.OBPROXY_LB_INSTANCE_ID));
        } else {
            log.info("no lb instance found.");
        }
        return c;
    }

    @Override
    public Context rollback(Context c) {
        if (c.contains(ContextKey.OBPROXY_LB_INSTANCE_ID)) {
            ObproxyLbService obproxyLbService = BeanUtils.getBean(ObproxyLbService.class);
            Long instanceId = c.getLong(ContextKey.OBPROXY_LB_INSTANCE_ID);
            log.info("lb instance found: {}", instanceId);
            obproxyLbService.deleteLBInstance(instanceId, true);
        } else {
            log.info("no lb instance found.");
        }
        return c;
    }

    @Override
    public void cancel() {

    }
}
