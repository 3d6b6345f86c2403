/*
 * Points a proxy cluster at a certificate group and keeps the previous group id in the context so
 * that rollback can restore it. Run stores the old id under a private key before it updates the
 * cluster. Rollback reads that key and puts the old group back, or clears the group when the key
 * is missing or empty.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.obproxy.ObproxyDaoManager;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UpdateObProxyClusterSSLGroupTask implements Subtask {

    /**
     * Private context key shared only by run and rollback of this task.
     */
    private static final String OLD_CERTIFICATE_GROUP_ID_KEY = "old_certificate_group_id";

    @Override
    public String getName() {
        return "Update obproxy cluster ssl group";
    }

    @Override
    public int getDefaultTimeout() {
        return 120;
    }

    @Override
    public Context run(Context ctx) {
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.OBPROXY_CLUSTER_ID);
        Long certificateGroupId = ContextUtils.getContextLongValue(ctx, ContextKey.CERTIFICATE_GROUP_ID);
        ObproxyDaoManager obproxyDaoManager = Beans.obproxyDaoManager();
        ObproxyClusterEntity cluster = obproxyDaoManager.nullSafeGetCluster(clusterId);
        if (cluster.getCertificateGroup() != null) {
            // Stored only when the cluster already had a group; when nothing is stored, rollback
            // later sets the group to null.
            ctx.putLong(OLD_CERTIFICATE_GROUP_ID_KEY, cluster.getCertificateGroup().getId());
        }
        // An id of 0 in the context means detach, so it is saved as null. For example
        // CERTIFICATE_GROUP_ID 0 clears the group, while 7 sets group 7.
        obproxyDaoManager.updateClusterCertificateGroup(clusterId, certificateGroupId == 0 ? null : certificateGroupId);
        log.info("Update cluster {} certificate group to {} success", cluster.getName(), certificateGroupId);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        // The stored id comes back as a string and is parsed with Long.parseLong further down.
        String oldGroupId = ctx.get(OLD_CERTIFICATE_GROUP_ID_KEY);
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.OBPROXY_CLUSTER_ID);
        ObproxyDaoManager obproxyDaoManager = Beans.obproxyDaoManager();
        // A missing or empty value means there was no earlier group, or run ended before storing
        // one, so the cluster's group is cleared.
        if (StringUtils.isEmpty(oldGroupId)) {
            log.info("Update obproxy cluster {} certificate group to null", clusterId);
            obproxyDaoManager.updateClusterCertificateGroup(clusterId, null);
        } else {
            log.info("Update obproxy cluster {} certificate group to {}", clusterId, oldGroupId);
            obproxyDaoManager.updateClusterCertificateGroup(clusterId, Long.parseLong(oldGroupId));
        }
        return ctx;
    }

    @Override
    public void cancel() {

    }

}
