/*
 * Writes the PACKAGE_VERSION value from the context onto a proxy server record and saves it at
 * once. The server id is read from OBPROXY_SERVER_IDS. Rollback leaves the new version in place.
 */
package com.veldevel.ocp.obproxyops.internal.task;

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
public class UpdateObproxyVersionTask implements Subtask {

    @Override
    public String getName() {
        return "Set obproxy version";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public void cancel() {

    }

    @Override
    public Context run(Context context) {
        ObproxyService obproxyService = BeanUtils.getBean(ObproxyService.class);
        ObproxyServerRepository obproxyServerRepository = BeanUtils.getBean(ObproxyServerRepository.class);
        // The id comes from the parallel-value helper over OBPROXY_SERVER_IDS, not from the
        // single-server lookup used by the other server tasks.
        Long serverId = ContextUtils.getContextParallelLongValue(context, ContextKey.OBPROXY_SERVER_IDS);
        ObproxyServerEntity serverEntity = obproxyService.nullSafeGetServer(serverId);
        String version = ContextUtils.getContextValue(context, ContextKey.PACKAGE_VERSION);

        serverEntity.setVersion(version);
        // saveAndFlush writes the change at once rather than deferring it.
        obproxyServerRepository.saveAndFlush(serverEntity);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        // The old version is not recorded during run, so rollback has nothing to restore.
        log.info("need do nothing when rollback");
        return context;
    }

}
