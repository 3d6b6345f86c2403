/*
 * Does nothing on run. On rollback it puts the involved OB clusters back to RUNNING and unlocks
 * the involved obproxy clusters, with the ids taken from the context.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterLockStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.obproxy.ObproxyDaoManager;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class PrepareChangeOdpProxyroPasswdTask implements Subtask {
    @Override
    public String getName() {
        return "Prepare change proxyro password";
    }

    @Override
    public int getDefaultTimeout() {
        return 120;
    }

    /**
     * There is no forward work here; the step exists so that its rollback runs if a later step
     * fails.
     */
    @Override
    public Context run(Context ctx) {
        return ctx;
    }

    /**
     * Each id in CLUSTER_IDS is set to RUNNING and each id in OBPROXY_CLUSTER_IDS is set to
     * UNLOCK. A null or empty list is skipped by the isNotEmpty guards, so rollback still succeeds
     * when the context lacks either key.
     */
    @Override
    public Context rollback(Context ctx) {
        log.info("Begin to reset ob cluster and obproxy cluster status to normal");
        List<Long> obproxyClusterIds = ContextUtils.getContextLongList(ctx, ContextKey.OBPROXY_CLUSTER_IDS);
        List<Long> obClusterIdList = ContextUtils.getContextLongList(ctx, ContextKey.CLUSTER_IDS);
        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        ObproxyDaoManager obproxyDaoManager = BeanUtils.getBean(ObproxyDaoManager.class);
        if (CollectionUtils.isNotEmpty(obClusterIdList)) {
            obClusterIdList.forEach(id -> {
                clusterDaoManager.updateCluster(id, ObClusterStatus.RUNNING);
            });
        }
        if (CollectionUtils.isNotEmpty(obproxyClusterIds)) {
            obproxyClusterIds.forEach(id -> {
                obproxyDaoManager.updateObproxyClusterLockStatus(id, ObproxyClusterLockStatus.UNLOCK);
            });
        }
        log.info("Success to reset ob cluster and obproxy cluster status to normal");
        return ctx;
    }

    @Override
    public void cancel() {
    }

}
