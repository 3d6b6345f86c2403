/*
 * Looks up one obproxy server and asks the host operation service to remove its files under the
 * run path and install path on that server's host. rollback only logs.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obproxyops.ObproxyService;
import com.veldevel.ocp.obproxyops.internal.ObproxyHostOperationService;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
public class CleanObproxyTask implements Subtask {
    private int waitTimes = 5;
    private int waitPeriod = 60;

    @Override
    public String getName() {
        return "Clean obproxy files";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public void cancel() {}

    @Override
    public Context run(Context c) {
        Long serverId = ContextUtils.getObproxyServerId(c);
        ObproxyService obproxyService = BeanUtils.getBean(ObproxyService.class);
        // Host id, run path and install path are all read from the stored server record loaded
        // here.
        ObproxyServerEntity obproxyServer = obproxyService.nullSafeGetServer(serverId);

        ObproxyHostOperationService obproxyHostOperationService =
                BeanUtils.getBean(ObproxyHostOperationService.class);
        obproxyHostOperationService.cleanObproxyFiles(obproxyServer.getHostId(),
                obproxyServer.getRunPath(), obproxyServer.getInstallPath());
        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("need to do nothing when rollback");
        return c;
    }
}
