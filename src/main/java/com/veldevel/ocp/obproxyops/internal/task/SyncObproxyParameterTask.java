/*
 * Syncs obproxy parameters for one server by passing the cluster id, server id and parameter
 * version from the task context to ObproxyParameterService. The service bean is looked up at the
 * start of each run. Rollback only logs.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obproxyops.ObproxyParameterService;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SyncObproxyParameterTask implements Subtask {
    /**
     * Filled by init on every run rather than at construction, so it is null before run is called.
     */
    private ObproxyParameterService obproxyParameterService;

    @Override
    public String getName() {
        return "Sync obproxy parameter";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public void cancel() {

    }

    private void init() {
        obproxyParameterService = BeanUtils.getBean(ObproxyParameterService.class);
    }

    @Override
    public Context run(Context context) {
        this.init();
        Long clusterId = ContextUtils.getContextLongValue(context, ContextKey.OBPROXY_CLUSTER_ID);
        Long serverId = ContextUtils.getObproxyServerId(context);
        // The parameter version comes from the context along with the two ids, and all three are
        // passed unchanged to syncObproxyParameter.
        Long parameterVersion = ContextUtils.getContextLongValue(context, ContextKey.OBPROXY_PARAMETER_VERSION);
        obproxyParameterService.syncObproxyParameter(clusterId, serverId, parameterVersion);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        // can not rollback
        log.info("need to do nothing when rollback");
        return context;
    }
}
