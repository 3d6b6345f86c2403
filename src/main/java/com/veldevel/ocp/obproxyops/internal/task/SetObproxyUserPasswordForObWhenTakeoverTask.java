/*
 * Runs the parent's proxyro password logic unchanged, but takes the target server from the
 * parallel OBPROXY_ALL_SERVER_IDS value instead of the single server id.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.ContextUtils;

/**
 * OCP接管OB集群所有Proxy运行期间设置Proxy密码
 */
public class SetObproxyUserPasswordForObWhenTakeoverTask extends SetObproxyUserPasswordForObTask {

    @Override
    protected Long getObproxyServerIdFromContext(Context context) {
        return ContextUtils.getContextParallelLongValue(context, ContextKey.OBPROXY_ALL_SERVER_IDS);
    }
}
