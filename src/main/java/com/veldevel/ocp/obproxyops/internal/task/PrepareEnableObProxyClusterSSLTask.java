/*
 * Does nothing on run. On rollback it clears the cluster's certificate group and then defers to
 * PrepareOperateOdpClusterTask's rollback.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.util.Beans;

public class PrepareEnableObProxyClusterSSLTask extends PrepareOperateOdpClusterTask {

    @Override
    public String getName() {
        return "Prepare enable obproxy cluster ssl";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public Context run(Context ctx) {
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        // The cluster id comes from OBPROXY_CLUSTER_ID or OBPROXY_CLUSTER_IDS through
        // ContextUtils.get and is parsed as a long. A value that is not numeric makes
        // Long.parseLong throw before anything is reset.
        Long obproxyClusterId = Long.parseLong(ContextUtils.get(ctx, ContextKey.OBPROXY_CLUSTER_ID,
            ContextKey.OBPROXY_CLUSTER_IDS));
        // Setting the certificate group to null runs before the parent rollback, so the
        // cluster-level reset in the parent happens only after the certificate link is removed.
        Beans.obproxyDaoManager().updateClusterCertificateGroup(obproxyClusterId, null);
        return super.rollback(ctx);
    }

    @Override
    public void cancel() {

    }

}
