/*
 * Stores the proxysys root password of an obproxy cluster as a credential in the metadb. Run first
 * saves the currently stored password into the context and then writes the new one, and rollback
 * writes that saved value back. Both paths go through one helper that builds a credential for
 * tenant proxysys and user root and calls createOrReplaceCredential.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.ObJdbcCredentialProperty;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ModifyProxysysCredentialTask implements Subtask {

    @Override
    public String getName() {
        return "Modify proxysys credential in meta";
    }

    @Override
    public int getDefaultTimeout() {
        return 120;
    }

    @Override
    public Context run(Context ctx) {
        Long obproxyClusterId = ContextUtils.getContextLongValue(ctx, ContextKey.OBPROXY_CLUSTER_ID);
        ObproxyClusterEntity cluster = Beans.obproxyDaoManager().nullSafeGetCluster(obproxyClusterId);
        log.info("Modify proxysys credential of odp cluster {} in meta", cluster.getName());

        String newPassword = ContextUtils.getContextValue(ctx, ContextKey.OBPROXY_PROXYSYS_PASSWORD);
        // The new password is the only input that is checked. A missing value fails here, before
        // the old password is read or anything is stored.
        ExceptionUtils.require(newPassword != null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "newPassword");

        // The old password is read before anything is overwritten, so the context holds the value
        // that rollback will restore; a retry keeps the one the first attempt read.
        if (ContextUtils.getContextValue(ctx, ContextKey.OLD_PROXYSYS_PASSWORD) == null) {
            // Reads the current stored password by cluster name. This happens before
            // saveOdpPassword is called, so the value still belongs to the old credential.
            String oldPassword = Beans.credentialService().acquireOdpPassword(cluster.getName());
            // save old password for rollback
            ctx.put(ContextKey.OLD_PROXYSYS_PASSWORD, oldPassword);
        }

        // Overwrites the credential stored in the metadb only. The proxy itself is not touched by
        // this task.
        saveOdpPassword(cluster, newPassword);

        log.info("Success to modify proxysys credential of odp cluster {} in meta", cluster.getName());
        return ctx;
    }

    @Override
    public Context retry(Context ctx) {
        // Retry repeats run in full.
        return run(ctx);
    }

    @Override
    public Context rollback(Context ctx) {
        log.info("Rollback to old proxysys credential in meta");
        Long obproxyClusterId = ContextUtils.getContextLongValue(ctx, ContextKey.OBPROXY_CLUSTER_ID);
        ObproxyClusterEntity cluster = Beans.obproxyDaoManager().nullSafeGetCluster(obproxyClusterId);
        String oldPassword = ContextUtils.getContextValue(ctx, ContextKey.OLD_PROXYSYS_PASSWORD);

        // When no old password was saved, rollback leaves the new credential in place.
        if (oldPassword != null) {
            saveOdpPassword(cluster, oldPassword);
        }
        log.info("Success rollback to old proxysys credential in meta");
        return ctx;
    }

    @Override
    public void cancel() {
        // do nothing
    }

    /**
     * Used for both the forward write and the restore, so both produce a credential of the same
     * shape for the cluster's root@proxysys account.
     */
    private void saveOdpPassword(ObproxyClusterEntity cluster, String password) {
        CreateCredentialParam param = new CreateCredentialParam();
        param.setTargetType(AccessTargetType.OB_PROXY);
        // A fresh random UUID is used as the name on every call, so the name varies between a run
        // and its rollback.
        param.setName(UUID.randomUUID().toString());
        param.setValidate(false);
        param.setObJdbcCredentialProperty(ObJdbcCredentialProperty.builder()
                .clusterId(cluster.getId())
                .clusterName(cluster.getName())
                .tenantName("proxysys")
                .username("root")
                .password(password)
                .build());
        Beans.credentialService().createOrReplaceCredential(param);
    }

}
