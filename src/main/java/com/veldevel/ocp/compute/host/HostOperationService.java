package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.executor.model.pkg.PackageInfo;
import com.veldevel.ocp.executor.model.process.request.CheckProcessExistsRequest;
import com.veldevel.ocp.executor.model.process.request.StopProcessRequest;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Package, process and file operations on a managed host, each carried out by the host's agent.
 * Process names match exactly ("obproxy" is not "obproxyd.sh"); a keyword matches anywhere in the
 * command line.
 */
@Slf4j
@Service
public class HostOperationService {

    /**
     * Every call below builds a fresh agent client for the host. An unknown host id raises
     * NotFoundException before anything is sent.
     */
    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;

    /**
     * The installed packages of exactly that name.
     */
    public List<PackageInfo> getPackageInfo(long hostId, String packageName) {
        return remoteExecutorFactory.createAgentExecutor(hostId).getPackageInfo(packageName);
    }

    /**
     * Installs the package of that version into installPath, replacing an installed one of that name.
     */
    public void installRpm(long hostId, String packageName, String version, String installPath) {
        log.info("Install {}-{} into {} on host {}", packageName, version, installPath, hostId);
        remoteExecutorFactory.createAgentExecutor(hostId).installPackage(packageName, version, installPath);
    }

    /**
     * Removes the package of that version (null: any version); a package that is not installed is
     * fine.
     */
    public void uninstallRpm(long hostId, String packageName, String version) {
        log.info("Uninstall {} of version {} on host {}", packageName, version == null ? "any" : version, hostId);
        remoteExecutorFactory.createAgentExecutor(hostId).uninstallPackage(packageName, version);
    }

    /**
     * Puts a script the agent ships with on the host and returns its absolute path.
     */
    public String downloadBuiltInFile(long hostId, String fileName) {
        // The returned path is on the managed host, not on this server.
        return remoteExecutorFactory.createAgentExecutor(hostId).downloadBuiltInFile(fileName);
    }

    public boolean processExists(Long hostId, String processName) {
        return remoteExecutorFactory.createAgentExecutor(hostId)
                .processExists(CheckProcessExistsRequest.builder().name(processName).build());
    }

    public void stopProcessByName(Long hostId, String name) {
        // Not forced; the force variants differ only in the force flag sent to the agent.
        stopProcess(hostId, StopProcessRequest.builder().byName(name).force(false).build());
    }

    public void forceStopProcessByName(Long hostId, String name) {
        stopProcess(hostId, StopProcessRequest.builder().byName(name).force(true).build());
    }

    /**
     * A keyword matches anywhere in a command line, so it stops every process whose arguments
     * contain it, not just one.
     */
    public void stopProcessByKeyword(Long hostId, String keyword) {
        stopProcess(hostId, StopProcessRequest.builder().byKeyword(keyword).force(false).build());
    }

    public void forceStopProcessByKeyword(Long hostId, String keyword) {
        stopProcess(hostId, StopProcessRequest.builder().byKeyword(keyword).force(true).build());
    }

    private void stopProcess(Long hostId, StopProcessRequest request) {
        // Logged before the call, so the request appears in the log even when the agent call
        // fails.
        log.info("Stop process on host {}, name={}, keyword={}, force={}", hostId, request.getByName(),
                request.getByKeyword(), request.isForce());
        remoteExecutorFactory.createAgentExecutor(hostId).stopProcess(request);
    }
}
