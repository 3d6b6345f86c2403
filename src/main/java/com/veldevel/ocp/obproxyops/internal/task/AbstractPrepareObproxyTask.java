/*
 * Puts one obproxy server into a transitional status before an operation and records the status
 * the later steps should reach. Subclasses supply three statuses: the one before the operation,
 * the working one set while it runs, and the target. run sets the server to the working status
 * with OPERATING, then puts the target obproxy status and a NORMAL operate status into the context
 * as strings for a later check. rollback restores the former status only if the server still shows
 * the working status and OPERATING. It also restores the cluster lock status when the context
 * holds one.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterLockStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.constant.operation.OperateStatus;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obproxyops.ObproxyService;
import com.veldevel.ocp.service.obproxy.ObproxyDaoManager;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public abstract class AbstractPrepareObproxyTask implements Subtask {

    /**
     * Be equivalent to currentStatus, obproxyStatus before update operation
     */
    abstract ObproxyServerStatus getFormerStatus();

    /**
     * update the status of obproxyServer to workStatus
     */
    abstract ObproxyServerStatus getWorkStatus();

    /**
     * update the status of obproxyServer to targetStatus
     */
    abstract ObproxyServerStatus getTargetStatus();

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public void cancel() {}

    @Override
    public Context run(Context context) {
        Long serverId = ContextUtils.getObproxyServerId(context);

        ObproxyService obproxyService = BeanUtils.getBean(ObproxyService.class);
        ObproxyServerStatus workStatus = getWorkStatus();
        obproxyService.updateObproxyServerStatusAndOperateStatus(serverId, workStatus, OperateStatus.OPERATING);
        log.info("[AbstractPrepareObproxyTask] serverId: {}, update status to: {}", serverId, workStatus);

        // put target status to context for checking.
        ObproxyServerStatus targetStatus = getTargetStatus();
        // Both values are stored as strings from toString, so a later step reading them compares
        // strings or parses them back into the enums.
        context.put(ContextKey.TARGET_OBPROXY_STATUS.getValue(), targetStatus.toString());
        context.put(ContextKey.TARGET_OPERATE_STATUS.getValue(), OperateStatus.NORMAL.toString());

        log.info("[AbstractPrepareObproxyTask] update status finished.");
        return context;
    }

    @Override
    public Context rollback(Context context) {
        Long serverId = ContextUtils.getObproxyServerId(context);
        ObproxyService obproxyService = BeanUtils.getBean(ObproxyService.class);
        ObproxyServerStatus formerStatus = getFormerStatus();
        ObproxyServerStatus workStatus = getWorkStatus();
        ObproxyServerEntity serverEntity = obproxyService.nullSafeGetServer(serverId);
        // The revert happens only while the server is still in this task's working state with
        // OPERATING. If something else has already moved it on, that status is left in place
        // rather than overwritten with the former status.
        if (serverEntity.getStatus() == workStatus && serverEntity.getOperateStatus() == OperateStatus.OPERATING) {
            obproxyService.updateObproxyServerStatusAndOperateStatus(serverId, formerStatus, OperateStatus.NORMAL);
        }

        // update ObproxyClusterLockStatus back.
        String formerLockStatus = ContextUtils.getContextValue(context, ContextKey.FORMER_OBPROXY_CLUSTER_STATUS);
        // An empty or absent value means no lock status was recorded, so the cluster lock stays as
        // it is. Otherwise the stored string must be a valid ObproxyClusterLockStatus name, or
        // valueOf throws.
        if (StringUtils.isNotEmpty(formerLockStatus)) {
            ObproxyDaoManager obproxyDaoManager = BeanUtils.getBean(ObproxyDaoManager.class);
            // The cluster id comes from the server record loaded above, so the lock is restored on
            // the cluster that server belongs to.
            obproxyDaoManager.updateObproxyClusterLockStatus(serverEntity.getCluster().getId(),
                    ObproxyClusterLockStatus.valueOf(formerLockStatus));
        }

        log.info("[AbstractPrepareObproxyTask] rollback serverId: {}, update status to: {}", serverId, formerStatus);
        return context;
    }
}
