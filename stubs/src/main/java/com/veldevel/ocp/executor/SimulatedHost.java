// Stand-in for the managed hosts the host agent works on: one simulated machine per IP address with its
// installed packages, directories and text files, running processes and exporter registrations.
package com.veldevel.ocp.executor;

import com.veldevel.ocp.common.util.HashUtils;
import com.veldevel.ocp.executor.model.pkg.PackageInfo;
import com.veldevel.ocp.executor.model.process.ProcessInfo;
import com.veldevel.ocp.odpsdk.SimulatedProxy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * One simulated host, created on first contact with its IP. Every method holds the host's lock; the
 * proxy stand-in takes the same lock while it works on the host's files and processes.
 */
@Slf4j
public class SimulatedHost {

    private static final Map<String, SimulatedHost> HOSTS = new ConcurrentHashMap<>();
    private static final AtomicInteger LAST_PID = new AtomicInteger(1000);
    private static final String BUILT_IN_DIR = "/home/admin/.agent/builtin/";

    @Getter
    private final String ip;
    private final List<PackageInfo> packages = new ArrayList<>();
    /** Absolute path to text content; a null content marks a directory. */
    private final NavigableMap<String, String> files = new TreeMap<>();
    private final List<ProcessInfo> processes = new ArrayList<>();
    private final Set<String> exporters = new TreeSet<>();

    private SimulatedHost(String ip) {
        this.ip = ip;
    }

    public static SimulatedHost of(String ip) {
        return HOSTS.computeIfAbsent(ip, SimulatedHost::new);
    }

    public synchronized void mkdirs(String path) {
        for (String dir = normalize(path); !dir.isEmpty() && !files.containsKey(dir);
                dir = dir.substring(0, dir.lastIndexOf('/'))) {
            files.put(dir, null);
        }
    }

    public synchronized void writeFile(String path, String content) {
        String file = normalize(path);
        mkdirs(file.substring(0, file.lastIndexOf('/')));
        files.put(file, content);
    }

    /**
     * Content of a file, or null if there is no file at that path.
     */
    public synchronized String readFile(String path) {
        return files.get(normalize(path));
    }

    public synchronized boolean exists(String path) {
        return files.containsKey(normalize(path));
    }

    public synchronized boolean isEmptyDir(String path) {
        String dir = normalize(path) + "/";
        String next = files.higherKey(dir);
        return next == null || !next.startsWith(dir);
    }

    /**
     * Deletes a file or a whole directory tree; an absent path is fine.
     */
    public synchronized void delete(String path) {
        String target = normalize(path);
        files.keySet().removeIf(p -> p.equals(target) || p.startsWith(target + "/"));
    }

    public synchronized List<PackageInfo> getPackages() {
        return new ArrayList<>(packages);
    }

    /**
     * Installs (or upgrades to) a package: it replaces any installed package of that name and puts the
     * proxy binary at installPath/bin/obproxy, whose content is its version with a build suffix.
     */
    public synchronized void installPackage(String name, String version, String installPath) {
        uninstallPackage(name, null);
        PackageInfo info = new PackageInfo(name, version, "1.el7", normalize(installPath));
        packages.add(info);
        mkdirs(installPath + "/etc");
        writeFile(installPath + "/bin/obproxy",
                version + "-" + HashUtils.sha1(info.getFullPackageName()).substring(0, 8));
    }

    /**
     * Removes the installed packages of that name and version (null: any version) with their binary.
     */
    public synchronized void uninstallPackage(String name, String version) {
        packages.removeIf(p -> {
            boolean match = p.getName().equals(name) && (version == null || version.equals(p.getVersion()));
            if (match) {
                delete(p.getInstallPath() + "/bin/obproxy");
            }
            return match;
        });
    }

    /**
     * Places a script the agent ships with and returns its absolute path.
     */
    public synchronized String downloadBuiltInFile(String fileName) {
        String path = BUILT_IN_DIR + fileName;
        writeFile(path, "#!/bin/bash\n# " + fileName + ": built-in script of the host agent\n");
        return path;
    }

    public synchronized ProcessInfo startProcess(String executable, String arguments, String cwd, String user) {
        ProcessInfo process = new ProcessInfo(LAST_PID.incrementAndGet(),
                executable.substring(executable.lastIndexOf('/') + 1), executable, arguments, normalize(cwd), user);
        processes.add(process);
        log.info("Host {} started process {}", ip, process);
        return process;
    }

    public synchronized List<ProcessInfo> getProcesses(Predicate<ProcessInfo> filter) {
        return processes.stream().filter(filter).collect(Collectors.toList());
    }

    /**
     * Ends the matching processes; a proxy whose process ends goes down with it.
     */
    public synchronized void stopProcesses(Predicate<ProcessInfo> filter) {
        for (ProcessInfo process : getProcesses(filter)) {
            processes.remove(process);
            SimulatedProxy.processEnded(this, process.getPid());
            log.info("Host {} stopped process {}", ip, process);
        }
    }

    /**
     * Starts the proxy binary of installPath in runPath as `obproxy -n name -p sqlPort -o optionString`
     * (null parts left out). As with a real launch, the call succeeds even when the process exits at once
     * (binary or run path missing, port in use, bad option); then no process appears and the reason is
     * logged.
     */
    public synchronized void startObproxy(String installPath, String runPath, String runUser, String name,
            Integer sqlPort, String optionString) {
        try {
            SimulatedProxy.start(this, installPath + "/bin/obproxy", normalize(runPath), runUser, name, sqlPort,
                    optionString);
        } catch (RuntimeException e) {
            log.warn("obproxy on host {} exited at start: {}", ip, e.getMessage());
        }
    }

    /**
     * Starts the watchdog script (process name = its file name) if the script file is on the host.
     */
    public synchronized void startObproxyd(String scriptPath, String installPath, String name, Integer port,
            String runUser, String runPath) {
        if (readFile(scriptPath) == null) {
            log.warn("No such file on host {}: {}", ip, scriptPath);
            return;
        }
        startProcess(scriptPath, String.format("-e %s -n %s -p %s -d %s", installPath, name, port, runPath), runPath,
                runUser);
    }

    public synchronized Set<String> getExporters() {
        return new TreeSet<>(exporters);
    }

    public synchronized void registerExporter(String name) {
        exporters.add(name);
    }

    public synchronized void offlineExporter(String name) {
        exporters.remove(name);
    }

    public static String normalize(String path) {
        String result = path.replaceAll("/+", "/");
        return result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
    }
}
