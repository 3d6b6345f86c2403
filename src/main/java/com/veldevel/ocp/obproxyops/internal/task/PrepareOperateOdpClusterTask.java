/*
 * A subtask with a no-op run whose rollback sets the lock status of an obproxy cluster back to
 * UNLOCK. It resolves the cluster id from OBPROXY_CLUSTER_ID or OBPROXY_CLUSTER_IDS and checks
 * through ObproxyDaoManager that the cluster exists. The lock status is updated only when the
 * cluster is found. A missing cluster is logged as a warning, and the rollback still returns the
 * context normally.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterLockStatus;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.obproxy.ObproxyDaoManager;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareOperateOdpClusterTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare operate obproxy task";
    }

    @Override
    public int getDefaultTimeout() {
        return 1 * 60;
    }

    @Override
    public Context run(Context ctx) {
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        // Long.parseLong throws NumberFormatException on a null or non-numeric value, which fails
        // the rollback before any lookup.
        Long obproxyClusterId = Long.parseLong(ContextUtils.get(ctx, ContextKey.OBPROXY_CLUSTER_ID,
            ContextKey.OBPROXY_CLUSTER_IDS));
        ObproxyClusterLockStatus lockStatus = ObproxyClusterLockStatus.UNLOCK;
        log.info("Begin to update obproxy cluster {} lock status to {}", obproxyClusterId, lockStatus);
        ObproxyDaoManager obproxyDaoManager = BeanUtils.getBean(ObproxyDaoManager.class);
        Optional<ObproxyClusterEntity> cluster = obproxyDaoManager.findCluster(obproxyClusterId);
        // With no cluster row to update, the rollback only warns, so it still succeeds for a
        // cluster that no longer exists.
        if (cluster.isPresent()) {
            obproxyDaoManager.updateObproxyClusterLockStatus(obproxyClusterId, lockStatus);
            log.info("Success to update obproxy cluster {} lock status to {}", obproxyClusterId, lockStatus);
        } else {
            log.warn("ObProxy cluster {} is not found!", obproxyClusterId);
        }
        return ctx;
    }

    @Override
    public void cancel() {}
}
