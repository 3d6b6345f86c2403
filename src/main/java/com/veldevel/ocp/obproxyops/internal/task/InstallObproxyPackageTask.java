/*
 * Installs the obproxy RPM by reusing the generic package-and-version install task, and adds
 * obproxy-specific steps. Before installing, it requires the install directory and, when one is
 * given, the run directory on the host to be absent or empty; the check runs through the host
 * agent. Rollback uninstalls the package and then removes the obproxy files under both paths.
 * Retry undoes the install using the parent class's rollback and then runs the install again.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.file.CheckDirEmptyResult;
import com.veldevel.ocp.executor.model.file.request.CheckDirEmptyRequest;
import com.veldevel.ocp.obproxyops.internal.ObproxyHostOperationService;
import com.veldevel.ocp.service.task.business.host.InstallRpmByPackageAndVersionTask;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class InstallObproxyPackageTask extends InstallRpmByPackageAndVersionTask {
    @Override
    public String getName() {
        return "Install obproxy package";
    }

    @Override
    protected void checkInstallDirEmpty(Host host, Context c) {
        log.info("Need to check whether install path and run path on {} empty.", host.getInnerIpAddress());
        long hostId = host.getId();
        RemoteExecutorFactory remoteExecutorFactory = Beans.remoteExecutorFactory();
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        String installPath = ContextUtils.getContextValue(c, ContextKey.INSTALL_PATH);
        String runPath = ContextUtils.getContextValue(c, ContextKey.OBPROXY_RUN_PATH);
        CheckDirEmptyResult installPathResult = agentExecutor.checkDirEmpty(CheckDirEmptyRequest.builder()
                .dirPath(installPath).build());
        // The condition accepts a directory that does not exist or exists but is empty. For
        // example, exists=true with empty=false fails and reports the host IP and the path.
        ExceptionUtils.illegalArgs(!installPathResult.isExists() || installPathResult.isEmpty(),
                ErrorCodes.OBPROXY_INSTALL_PATH_NOT_EMPTY, host.getInnerIpAddress(), installPath);
        // The run path is optional. A null or empty value skips the second agent call, so only the
        // install path is checked.
        if (StringUtils.isNotEmpty(runPath)) {
            CheckDirEmptyResult runPathResult = agentExecutor.checkDirEmpty(CheckDirEmptyRequest.builder()
                    .dirPath(runPath).build());
            // Uses the same error code as the install-path check, so the two cases differ only in
            // the path reported.
            ExceptionUtils.illegalArgs(!runPathResult.isExists() || runPathResult.isEmpty(),
                    ErrorCodes.OBPROXY_INSTALL_PATH_NOT_EMPTY, host.getInnerIpAddress(), runPath);
        }
    }

    @Override
    public Context rollback(Context c) {
        long hostId = ContextUtils.getHostId(c);
        String packageName = ContextUtils.getContextValue(c, ContextKey.PACKAGE_NAME);
        HostOperationService hostOperationService = Beans.hostOperationService();
        // The package is uninstalled before the files are cleaned, so the cleanup runs after the
        // RPM is gone.
        hostOperationService.uninstallRpm(hostId, packageName, null);
        ObproxyHostOperationService obproxyHostOperationService =
                BeanUtils.getBean(ObproxyHostOperationService.class);
        String runPath = ContextUtils.getContextValue(c, ContextKey.OBPROXY_RUN_PATH);
        String installPath = ContextUtils.getContextValue(c, ContextKey.INSTALL_PATH);
        // Both paths are read from the context again here, so rollback cleans the same directories
        // that the pre-install check examined.
        obproxyHostOperationService.cleanObproxyFiles(hostId, runPath, installPath);
        return c;
    }

    @Override
    public Context retry(Context c) {
        // Calls super.rollback, not the override above. A retry therefore skips cleanObproxyFiles
        // and goes straight from the parent's undo to a fresh run.
        return run(super.rollback(c));
    }
}
