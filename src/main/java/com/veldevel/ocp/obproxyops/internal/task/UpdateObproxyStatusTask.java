/*
 * Sets a proxy server record's status and operate status to the targets named in
 * TARGET_OBPROXY_STATUS and TARGET_OPERATE_STATUS, then saves the record. Rollback leaves the new
 * statuses in place.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.constant.operation.OperateStatus;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obproxyops.ObproxyService;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UpdateObproxyStatusTask implements Subtask {

    @Override
    public String getName() {
        return "Update obproxy status";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public void cancel() {

    }

    @Override
    public Context run(Context context) {
        ObproxyServerRepository obproxyServerRepository = BeanUtils.getBean(ObproxyServerRepository.class);
        ObproxyService obproxyService = BeanUtils.getBean(ObproxyService.class);
        Long serverId = ContextUtils.getObproxyServerId(context);
        // Both target values are converted before the server record is loaded, so if either
        // conversion throws, the record is not changed.
        ObproxyServerStatus status = ObproxyServerStatus
                .fromValue(ContextUtils.getContextValue(context, ContextKey.TARGET_OBPROXY_STATUS));
        OperateStatus operateStatus = OperateStatus
                .fromValue(ContextUtils.getContextValue(context, ContextKey.TARGET_OPERATE_STATUS));

        ObproxyServerEntity serverEntity = obproxyService.nullSafeGetServer(serverId);
        // Status and operate status are set together and saved in one saveAndFlush, so the record
        // is never stored with only one of them changed by this task.
        serverEntity.setStatus(status);
        serverEntity.setOperateStatus(operateStatus);
        obproxyServerRepository.saveAndFlush(serverEntity);
        return context;
    }

    @Override
    public Context rollback(Context c) {
        // The previous statuses are not kept anywhere, so there is nothing from which rollback
        // could restore them.
        log.info("need to do nothing when rollback");
        return c;
    }

}
