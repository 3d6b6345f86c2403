/*
 * Runs obproxy actions on one host through an agent executor, asking the factory for an executor
 * for the given host id in every call. The installed version is read from the host's package info,
 * and exactly one obproxy or obproxy-ce package must be present; the install path is then resolved
 * from that version. Cleanup removes run-path files first and then the install directory. When no
 * install path is known, it falls back to discovering the path from the installed version, and
 * errors in that fallback are only logged.
 */
package com.veldevel.ocp.obproxyops.internal;

import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.obproxy.ObproxyProcessInfoResult;
import com.veldevel.ocp.executor.model.obproxy.StartObproxyArguments;
import com.veldevel.ocp.executor.model.obproxy.request.CleanObproxyFilesRequest;
import com.veldevel.ocp.executor.model.obproxy.request.CopyObproxyConfigDbFileRequest;
import com.veldevel.ocp.executor.model.obproxy.request.GetObproxyInstallPathRequest;
import com.veldevel.ocp.executor.model.obproxy.request.ObproxyInstallRequest;
import com.veldevel.ocp.executor.model.obproxy.request.ObproxyProcessInfoRequest;
import com.veldevel.ocp.executor.model.obproxy.request.ObproxyUpgradeRequest;
import com.veldevel.ocp.executor.model.obproxy.request.RemoveObproxyInstallDirRequest;
import com.veldevel.ocp.executor.model.obproxy.request.StartObproxyRequest;
import com.veldevel.ocp.executor.model.obproxy.request.StartObproxydRequest;
import com.veldevel.ocp.executor.model.pkg.PackageInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ObproxyHostOperationService {
    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;
    @Autowired
    private HostOperationService hostOperationService;

    /**
     * Combines two package queries, keeping only entries whose full name starts with the queried
     * name. Exactly one match is needed: none throws "obproxy not installed", two matches a and b
     * throw with the names joined as [a,b], and a single match returns its version.
     */
    public String getObproxyVersion(long hostId) {
        List<PackageInfo> packageInfoList = new ArrayList<>();
        List<PackageInfo> packageInfoListStandard = this.hostOperationService.getPackageInfo(hostId,
                "obproxy")
                .stream()
                .filter(info -> StringUtils.startsWith(info.getFullPackageName(), "obproxy"))
                .collect(Collectors.toList());
        List<PackageInfo> packageInfoListCE = this.hostOperationService.getPackageInfo(hostId, "obproxy-ce")
                .stream()
                .filter(info -> StringUtils.startsWith(info.getFullPackageName(),
                        "obproxy-ce"))
                .collect(Collectors.toList());
        packageInfoList.addAll(packageInfoListStandard);
        packageInfoList.addAll(packageInfoListCE);

        if (packageInfoList.isEmpty()) {
            throw new UnexpectedException(ErrorCodes.COMMON_UNEXPECTED, "obproxy not installed");
        }
        if (packageInfoList.size() > 1) {
            String fullPackageNameList = packageInfoList.stream()
                    .map(PackageInfo::getFullPackageName).collect(Collectors.joining(",", "[", "]"));
            throw new UnexpectedException(ErrorCodes.COMMON_UNEXPECTED,
                    "multiple obproxy installed: " + fullPackageNameList);
        }
        return packageInfoList.get(0).getVersion();
    }

    public String getObproxyInstallPath(long hostId) {
        // Throws the same exceptions as getObproxyVersion when zero or several packages are found,
        // before any agent call is made.
        String version = getObproxyVersion(hostId);
        GetObproxyInstallPathRequest request = new GetObproxyInstallPathRequest(version);
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        return agentExecutor.getObproxyInstallPath(request);
    }

    public ObproxyProcessInfoResult getObproxyProcessInfo(long hostId, int sqlPort) {
        // The process is looked up by its SQL port alone.
        ObproxyProcessInfoRequest request = new ObproxyProcessInfoRequest(sqlPort);
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        return agentExecutor.getObproxyProcessInfo(request);
    }

    public void obproxyInstallPrepareDirectories(long hostId,
            String installPath,
            String runPath,
            String runUser) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        ObproxyInstallRequest request = ObproxyInstallRequest.builder()
                .installPath(installPath)
                .runPath(runPath)
                .runUser(runUser)
                .build();
        agentExecutor.obproxyInstallPrepareDirectories(request);
    }

    /**
     * Takes the same three values as install preparation but goes to the agent's separate upgrade
     * operation.
     */
    public void obproxyUpgradePrepareDirectories(long hostId,
            String installPath,
            String runPath,
            String runUser) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        ObproxyUpgradeRequest request = ObproxyUpgradeRequest.builder()
                .installPath(installPath)
                .runPath(runPath)
                .runUser(runUser)
                .build();
        agentExecutor.obproxyUpgradePrepareDirectories(request);
    }

    public void startObproxy(long hostId,
            String installPath,
            String runPath,
            String runUser,
            String name,
            Integer sqlPort,
            String optionString) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        // The name, SQL port and option string travel nested as start arguments, apart from the
        // path and user fields.
        StartObproxyRequest request = StartObproxyRequest.builder()
                .installPath(installPath)
                .runPath(runPath)
                .runUser(runUser)
                .arguments(StartObproxyArguments.builder()
                        .name(name)
                        .sqlPort(sqlPort)
                        .optionString(optionString)
                        .build())
                .build();
        agentExecutor.startObproxy(request);
    }

    public void startObproxyd(long hostId,
            String obproxyInstallPath,
            String obproxydFilePath,
            String obproxyName,
            ObproxyServerEntity obproxy) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        // The port, run user and run path come from the server entity, so obproxy must be
        // non-null.
        StartObproxydRequest request = StartObproxydRequest.builder()
                .obproxyInstallPath(obproxyInstallPath)
                .obproxydFilePath(obproxydFilePath)
                .obproxyName(obproxyName)
                .obproxyPort(obproxy.getSqlPort())
                .runUser(obproxy.getRunUser())
                .runPath(obproxy.getRunPath())
                .build();
        agentExecutor.startObproxyd(request);
    }

    public void cleanObproxyFiles(long hostId, String runPath, String installPath) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        // Run-path files are cleaned before the install directory is handled, whichever branch
        // follows.
        agentExecutor.cleanObproxyFiles(CleanObproxyFilesRequest.builder().runPath(runPath).build());
        // isEmpty is true for both null and empty strings; in that case the install path is found
        // again from the installed package version.
        if (StringUtils.isEmpty(installPath)) {
            log.info("Install path is empty, may be install by old version ocp, try to clear obproxy dir.");
            clearObproxyDir(hostId);
        } else {
            agentExecutor.removeObproxyInstallDir(RemoveObproxyInstallDirRequest.builder()
                    .dir(installPath)
                    .build());
        }
    }

    public void clearObproxyDir(long hostId) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        // Any failure here, including no obproxy package or several of them, is logged and
        // swallowed, so path lookup and removal never throw out of this method.
        try {
            String installPath = getObproxyInstallPath(hostId);
            agentExecutor.removeObproxyInstallDir(RemoveObproxyInstallDirRequest.builder()
                    .dir(installPath)
                    .build());
        } catch (Exception e) {
            log.warn("error occurs when remove obproxy install dir.", e);
        }
    }

    public void copyObproxyConfigDbFile(Long hostId, String runPath) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        // The request carries only the run path.
        agentExecutor.copyObproxyConfigDbFile(CopyObproxyConfigDbFileRequest.builder().runPath(runPath).build());
    }
}
