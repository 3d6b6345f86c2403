/*
 * Removes obproxy servers from their cluster in the metadata. When the context flags the whole
 * cluster for deletion, it first removes the cluster's load-balancer instances and its
 * organization resource entry. The load-balancer step is a protected hook that subclasses can
 * replace. rollback only logs.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.constant.iam.ResourceType;
import com.veldevel.ocp.core.security.organization.OrganizationResourceManager;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obproxyops.ObproxyService;
import com.veldevel.ocp.obproxyops.lb.ObproxyLbService;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DeleteObproxyMetaInfoTask implements Subtask {
    @Override
    public String getName() {
        return "Delete obproxy info";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public void cancel() {}

    @Override
    public Context run(Context context) {
        ObproxyService obproxyService = BeanUtils.getBean(ObproxyService.class);

        List<Long> serverIds = ContextUtils.getContextLongList(context, ContextKey.OBPROXY_SERVER_IDS);
        Long obproxyClusterId = context.getLong(ContextKey.OBPROXY_CLUSTER_ID);
        boolean needDeleteObproxyCluster = ContextUtils.getContextBooleanValue(context,
                ContextKey.OBRPOXY_NEED_DELETE_CLUSTER);

        // The cluster-level cleanup runs only when the delete-cluster flag is set, and it runs
        // before the servers are removed.
        if (needDeleteObproxyCluster) {
            // delete resource meta data.
            deleteLBInstance(obproxyClusterId);
            OrganizationResourceManager organizationResourceManager = BeanUtils.getBean(OrganizationResourceManager.class);
            organizationResourceManager.deleteResourceForCurrentOrganization(ResourceType.OBPROXY, obproxyClusterId);
        }

        // The flag is passed on, so removeServerFromCluster also knows whether the cluster is
        // being deleted.
        obproxyService.removeServerFromCluster(serverIds, needDeleteObproxyCluster);
        return context;
    }

    @Override
    public Context rollback(Context c) {
        log.info("need to do nothing when rollback");
        return c;
    }

    /**
     * The default hook deletes every load-balancer instance of the cluster through
     * ObproxyLbService, passing true as the second argument.
     */
    protected void deleteLBInstance(Long obproxyClusterId) {
        log.info("delete all lb instance of cluster: {}", obproxyClusterId);
        ObproxyLbService obproxyLbService = BeanUtils.getBean(ObproxyLbService.class);
        obproxyLbService.deleteAllLBInstanceOfCluster(obproxyClusterId, true);
    }
}
