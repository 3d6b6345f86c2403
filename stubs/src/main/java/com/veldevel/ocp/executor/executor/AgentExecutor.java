// Stand-in for the host agent client: each call is carried out on the simulated host at the given IP.
package com.veldevel.ocp.executor.executor;

import com.veldevel.ocp.executor.SimulatedHost;
import com.veldevel.ocp.executor.model.file.CheckDirEmptyResult;
import com.veldevel.ocp.executor.model.file.request.CheckDirEmptyRequest;
import com.veldevel.ocp.executor.model.ob.CertificateFiles;
import com.veldevel.ocp.executor.model.obproxy.ObproxyProcessInfoResult;
import com.veldevel.ocp.executor.model.obproxy.ObproxyRsListResult;
import com.veldevel.ocp.executor.model.obproxy.StartObproxyArguments;
import com.veldevel.ocp.executor.model.obproxy.request.CleanObproxyFilesRequest;
import com.veldevel.ocp.executor.model.obproxy.request.CopyObproxyConfigDbFileRequest;
import com.veldevel.ocp.executor.model.obproxy.request.GetObproxyInstallPathRequest;
import com.veldevel.ocp.executor.model.obproxy.request.ObproxyInstallRequest;
import com.veldevel.ocp.executor.model.obproxy.request.ObproxyProcessInfoRequest;
import com.veldevel.ocp.executor.model.obproxy.request.ObproxyUpgradeRequest;
import com.veldevel.ocp.executor.model.obproxy.request.RemoveObProxySSLCertificateRequest;
import com.veldevel.ocp.executor.model.obproxy.request.RemoveObproxyInstallDirRequest;
import com.veldevel.ocp.executor.model.obproxy.request.StartObproxyRequest;
import com.veldevel.ocp.executor.model.obproxy.request.StartObproxydRequest;
import com.veldevel.ocp.executor.model.obproxy.request.UploadObProxySSLCertificateRequest;
import com.veldevel.ocp.executor.model.pkg.PackageInfo;
import com.veldevel.ocp.executor.model.process.GetProcessInfoResult;
import com.veldevel.ocp.executor.model.process.ProcessInfo;
import com.veldevel.ocp.executor.model.process.request.CheckProcessExistsRequest;
import com.veldevel.ocp.executor.model.process.request.GetProcessInfoRequest;
import com.veldevel.ocp.executor.model.process.request.GetRslistFileContentRequest;
import com.veldevel.ocp.executor.model.process.request.StopProcessRequest;
import com.veldevel.ocp.odpsdk.SimulatedProxy;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Client of the agent on one host. Failing calls throw IllegalStateException.
 */
public class AgentExecutor {

    private static final String[] WALLET_FILES = {"/wallet/ca.pem", "/wallet/proxy-cert.pem", "/wallet/proxy-key.pem"};

    private final SimulatedHost host;

    public AgentExecutor(String hostIp) {
        this.host = SimulatedHost.of(hostIp);
    }

    public List<PackageInfo> getPackageInfo(String packageName) {
        return host.getPackages().stream().filter(p -> p.getName().equals(packageName)).collect(Collectors.toList());
    }

    public void installPackage(String packageName, String version, String installPath) {
        host.installPackage(packageName, version, installPath);
    }

    public void uninstallPackage(String packageName, String version) {
        host.uninstallPackage(packageName, version);
    }

    public String downloadBuiltInFile(String fileName) {
        return host.downloadBuiltInFile(fileName);
    }

    public void registerExporter(String name) {
        host.registerExporter(name);
    }

    public void offlineExporter(String name) {
        host.offlineExporter(name);
    }

    public String getObproxyInstallPath(GetObproxyInstallPathRequest request) {
        return host.getPackages().stream()
                .filter(p -> p.getName().startsWith("obproxy") && p.getVersion().equals(request.getVersion()))
                .map(PackageInfo::getInstallPath)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("obproxy " + request.getVersion() + " not installed"));
    }

    public ObproxyProcessInfoResult getObproxyProcessInfo(ObproxyProcessInfoRequest request) {
        SimulatedProxy proxy = SimulatedProxy.at(host.getIp(), request.getSqlPort())
                .orElseThrow(() -> new IllegalStateException("no obproxy listens on port " + request.getSqlPort()));
        String executable = proxy.getProcess().getExecutable();
        return new ObproxyProcessInfoResult(proxy.getRunPath(),
                executable.substring(0, executable.length() - "/bin/obproxy".length()));
    }

    public void obproxyInstallPrepareDirectories(ObproxyInstallRequest request) {
        prepareDirectories(request.getRunPath());
    }

    public void obproxyUpgradePrepareDirectories(ObproxyUpgradeRequest request) {
        prepareDirectories(request.getRunPath());
    }

    public void startObproxy(StartObproxyRequest request) {
        StartObproxyArguments arguments = request.getArguments();
        host.startObproxy(request.getInstallPath(), request.getRunPath(), request.getRunUser(), arguments.getName(),
                arguments.getSqlPort(), arguments.getOptionString());
    }

    public void startObproxyd(StartObproxydRequest request) {
        host.startObproxyd(request.getObproxydFilePath(), request.getObproxyInstallPath(), request.getObproxyName(),
                request.getObproxyPort(), request.getRunUser(), request.getRunPath());
    }

    public void cleanObproxyFiles(CleanObproxyFilesRequest request) {
        host.delete(request.getRunPath());
    }

    public void removeObproxyInstallDir(RemoveObproxyInstallDirRequest request) {
        host.delete(request.getDir());
    }

    public void copyObproxyConfigDbFile(CopyObproxyConfigDbFileRequest request) {
        String config = host.readFile(request.getRunPath() + SimulatedProxy.CONFIG_FILE);
        if (config != null) {
            host.writeFile(request.getRunPath() + SimulatedProxy.CONFIG_FILE + ".bak", config);
        }
    }

    public CheckDirEmptyResult checkDirEmpty(CheckDirEmptyRequest request) {
        boolean exists = host.exists(request.getDirPath());
        return new CheckDirEmptyResult(exists, !exists || host.isEmptyDir(request.getDirPath()));
    }

    public GetProcessInfoResult getProcessInfoByName(GetProcessInfoRequest request) {
        return new GetProcessInfoResult(host.getProcesses(p -> p.getName().equals(request.getProcessName())));
    }

    public boolean processExists(CheckProcessExistsRequest request) {
        return !host.getProcesses(p -> p.getName().equals(request.getName())).isEmpty();
    }

    /**
     * Stops by exact name, or by a keyword of the command line; graceful and forced stops both end the
     * process at once here.
     */
    public void stopProcess(StopProcessRequest request) {
        Predicate<ProcessInfo> filter = request.getByName() != null
                ? p -> p.getName().equals(request.getByName())
                : p -> (p.getExecutable() + " " + p.getArguments()).contains(request.getByKeyword());
        host.stopProcesses(filter);
    }

    public ObproxyRsListResult getRslistFileContent(GetRslistFileContentRequest request) {
        String content = host.readFile(request.getFilePath());
        return new ObproxyRsListResult(content != null, content);
    }

    public void uploadObProxySSLCertificate(UploadObProxySSLCertificateRequest request) {
        CertificateFiles files = request.getCertificateFiles();
        String[] contents = {files.getCaCertificate(), files.getServerCertificate(), files.getServerPrivateKey()};
        for (int i = 0; i < WALLET_FILES.length; i++) {
            host.writeFile(request.getRunPath() + WALLET_FILES[i], contents[i]);
        }
    }

    public void removeObProxySSLCertificate(RemoveObProxySSLCertificateRequest request) {
        for (String file : WALLET_FILES) {
            host.delete(request.getRunPath() + file);
        }
    }

    private void prepareDirectories(String runPath) {
        for (String dir : new String[] {"/etc", "/log", "/run"}) {
            host.mkdirs(runPath + dir);
        }
    }
}
