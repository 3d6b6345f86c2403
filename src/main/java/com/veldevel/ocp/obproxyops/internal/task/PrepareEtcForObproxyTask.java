/*
 * Makes sure the directories needed for an obproxy upgrade exist on the server's host. If the
 * server has no recorded install path, the path is first learned from the running process and
 * saved.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.executor.model.obproxy.ObproxyProcessInfoResult;
import com.veldevel.ocp.obproxyops.ObproxyService;
import com.veldevel.ocp.obproxyops.internal.ObproxyHostOperationService;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareEtcForObproxyTask implements Subtask {
    @Override
    public String getName() {
        return "Prepare etc for obproxy";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public void cancel() {

    }

    @Override
    public Context run(Context context) {
        ObproxyHostOperationService hostOperationService = BeanUtils.getBean(ObproxyHostOperationService.class);
        Long obproxyServerId = ContextUtils.getObproxyServerId(context);

        ObproxyService obproxyService = BeanUtils.getBean(ObproxyService.class);
        ObproxyServerEntity obproxyServer = obproxyService.nullSafeGetServer(obproxyServerId);
        ObproxyServerRepository obproxyServerRepository = BeanUtils.getBean(ObproxyServerRepository.class);
        String installPath = obproxyServer.getInstallPath();
        // When no install path is stored, it is read from the obproxy process running on the host
        // at the server's SQL port. It is then written to the entity with saveAndFlush, so later
        // steps that load the server see the path.
        if (StringUtils.isEmpty(installPath)) {
            ObproxyProcessInfoResult obproxyProcessInfo = hostOperationService.getObproxyProcessInfo(
                obproxyServer.getHostId(), obproxyServer.getSqlPort());
            installPath = obproxyProcessInfo.getInstallPath();
            obproxyServer.setInstallPath(installPath);
            obproxyServerRepository.saveAndFlush(obproxyServer);
        }
        // Passes the install path resolved above, which may differ from the entity's value before
        // this run, together with the stored run path and run user.
        hostOperationService.obproxyUpgradePrepareDirectories(obproxyServer.getHostId(), installPath,
            obproxyServer.getRunPath(), obproxyServer.getRunUser());

        return context;
    }

    /**
     * The directories created in run are left in place on rollback.
     */
    @Override
    public Context rollback(Context context) {
        log.info("need to do nothing when rollback");
        return context;
    }
}
