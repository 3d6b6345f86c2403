/*
 * For one proxy server, reads the rootservice list computed for its cluster and writes it as the
 * rootservice_list parameter through a system operator. A server with no cluster, or whose cluster
 * is not in RS_LIST work mode, is skipped and the context is returned unchanged. The parameter is
 * only written, not applied: the proxy must restart before it takes effect, and rollback leaves
 * the written value in place.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obproxyops.ObproxyService;
import com.veldevel.ocp.obproxyops.internal.ObproxyOperationManagerImpl;
import com.veldevel.ocp.odpsdk.OdpOperator;
import com.veldevel.ocp.service.obproxy.SystemOdpOperatorFactory;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SetObproxyRsListTask implements Subtask {

    @Override
    public String getName() {
        return "Set obproxy rs list";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context context) {
        ObproxyService obproxyService = BeanUtils.getBean(ObproxyService.class);
        // The server id is the parallel value of OBPROXY_SERVER_IDS, so each run of this subtask
        // handles a single server.
        Long serverId = ContextUtils.getContextParallelLongValue(context,
                ContextKey.OBPROXY_SERVER_IDS);
        ObproxyServerEntity obproxyServerEntity = obproxyService.nullSafeGetServer(serverId);
        ObproxyClusterEntity obproxyClusterEntity = obproxyServerEntity.getCluster();
        // The null check comes first so getWorkMode is never called on a missing cluster; both
        // cases return before any operator is created.
        if (obproxyClusterEntity == null || obproxyClusterEntity.getWorkMode() != ObproxyWorkMode.RS_LIST) {
            log.info("Current ob proxy work mode is not rsList, just skip this task.");
            return context;
        }
        ObproxyOperationManagerImpl obproxyOperationManager = BeanUtils.getBean(ObproxyOperationManagerImpl.class);
        // The list is built from the cluster entity, so every server of the same cluster receives
        // the same string, which the log line below also records.
        String rsList = obproxyOperationManager.getRsList(obproxyClusterEntity);
        log.info("The new rs list of obproxy(id={}, ip={}) is [{}]",
                obproxyServerEntity.getId(), obproxyServerEntity.getIp(), rsList);

        SystemOdpOperatorFactory systemObproxyOperatorFactory = BeanUtils.getBean(SystemOdpOperatorFactory.class);
        // The operator is created from the server id alone, with no password taken from the
        // context.
        OdpOperator obproxyOperator = systemObproxyOperatorFactory.createOdpOperator(serverId);
        obproxyOperator.setParameter("rootservice_list", rsList);
        log.info("Set obproxy rs list success, will take effect after obproxy restart.");
        return context;
    }

    @Override
    public Context rollback(Context context) {
        log.info("Do nothing when rollback.");
        return context;
    }

    @Override
    public void cancel() {}

}
