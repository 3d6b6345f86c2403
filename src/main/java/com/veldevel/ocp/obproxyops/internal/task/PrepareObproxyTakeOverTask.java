/*
 * A subtask whose run does nothing and whose rollback removes the metadata that a take-over
 * created: obproxy servers, host reservations and load balancer entries. Rollback first removes
 * the servers under OBPROXY_SERVER_IDS from their cluster. Next it unreserves each host in
 * HOST_IDS for the OB_PROXY service under the service name in the context. Last, for each resource
 * pool id in OBPROXY_LB_RESOURCE_POOL_IDS, it looks up the LB service and deletes the metadata of
 * that service's first LB instance.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.lb.manager.LBManager;
import com.veldevel.ocp.lb.manager.model.LBService;
import com.veldevel.ocp.obproxyops.ObproxyService;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class PrepareObproxyTakeOverTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare obproxy take over";
    }

    @Override
    public int getDefaultTimeout() {
        return 5 * 60;
    }

    @Override
    public Context run(Context c) {
        log.info("need to do nothing when run");
        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("Delete take over meta messages(obproxy, host, lb) when rollback");
        ObproxyService obproxyService = BeanUtils.getBean(ObproxyService.class);

        List<Long> takeOverObproxyServerIds = ContextUtils.getContextLongList(c, ContextKey.OBPROXY_SERVER_IDS);
        log.info("Deleting obproxy server {}", takeOverObproxyServerIds);
        // Passes false where the install rollback passes its need-delete-cluster flag, so this
        // path never asks for the cluster to be deleted.
        obproxyService.removeServerFromCluster(takeOverObproxyServerIds, false);
        HostServiceManager hostServiceManager = Beans.hostServiceManager();
        List<Long> hostIds = ContextUtils.getContextLongList(c, ContextKey.HOST_IDS);
        String serviceName = ContextUtils.getContextValue(c, ContextKey.SERVICE_NAME);
        log.info("Unreserve hosts {} for service {} {}", hostIds, HostServiceType.OB_PROXY, serviceName);
        for (long hostId : hostIds) {
            hostServiceManager.unReserveHost(hostId, HostServiceType.OB_PROXY, serviceName);
        }
        List<Long> resourcePoolList = ContextUtils.getContextLongList(c, ContextKey.OBPROXY_LB_RESOURCE_POOL_IDS);
        // The whole LB step is skipped when the pool id list is null or empty.
        if (CollectionUtils.isNotEmpty(resourcePoolList)) {
            log.info("Deleting lb object, resource pool ids:{}, will delete meta message on chain.",
                resourcePoolList);
            LBManager lbManager = BeanUtils.getBean(LBManager.class);
            for (Long resourcePoolId : resourcePoolList) {
                // A pool with no LB service is skipped and nothing is logged for it.
                Optional<LBService> lbServiceOption = lbManager.queryObject(resourcePoolId);
                lbServiceOption
                    .ifPresent(lbService -> lbManager.deleteMeta(lbService.getLbInstances().get(0).getId()));
            }
        }
        return c;
    }

    @Override
    public void cancel() {}

}
