/*
 * Copies the obproxy config db file for a server, using its host and run path. This happens only
 * when the target package version falls in the ranges needCopyConfigDbFile checks; otherwise the
 * task logs and returns. Rollback only logs.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obproxyops.ObproxyService;
import com.veldevel.ocp.obproxyops.internal.ObproxyHostOperationService;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import lombok.extern.slf4j.Slf4j;

/**
 * Copies the obproxy config db file when the target version requires it.
 */
@Slf4j
public class CopyObproxyConfigDbFileTask implements Subtask {

    @Override
    public String getName() {
        return "Copy obproxy config db file";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        Long obproxyServerId = ContextUtils.getObproxyServerId(ctx);
        ObproxyService obproxyService = BeanUtils.getBean(ObproxyService.class);

        ObproxyServerEntity obproxyServer = obproxyService.nullSafeGetServer(obproxyServerId);
        String targetVersion = ContextUtils.getContextValue(ctx, ContextKey.PACKAGE_VERSION);
        // The current version is only logged; the copy decision uses the target version alone.
        String currentVersion = obproxyServer.getVersion();

        if (!needCopyConfigDbFile(targetVersion)) {
            log.info("currentVersion:{}, targetVersion:{}, no need to copy obproxy config db file.",
                    currentVersion, targetVersion);
            return ctx;
        }

        ObproxyHostOperationService obproxyHostOperationService = BeanUtils.getBean(ObproxyHostOperationService.class);
        obproxyHostOperationService.copyObproxyConfigDbFile(obproxyServer.getHostId(), obproxyServer.getRunPath());
        log.info("Copy obproxy config db file success.");

        return ctx;
    }

    // needed for targets after 3.2.11.0 and before 4.0.0.0, or after 4.1.0.0
    private boolean needCopyConfigDbFile(String targetVersion) {
        return (ObSdkUtils.versionAfter(targetVersion, "3.2.11.0")
                && ObSdkUtils.versionBefore(targetVersion, "4.0.0.0"))
                || ObSdkUtils.versionAfter(targetVersion, "4.1.0.0");
    }

    @Override
    public Context rollback(Context ctx) {
        log.info("Need do nothing when rollback");
        return ctx;
    }

    @Override
    public void cancel() {}
}
