/*
 * Checks the life-cycle templates of a proxy server: start, stop, restart, hot restart, create
 * followed by delete, install refusal, upgrade and RS-list refresh. Each runs through the task
 * engine against simulated hosts and proxies, and the tests then assert stored status, host
 * processes, packages and proxy parameters. Most tests start from running(). context puts the
 * first server's cluster id and the server and host ids in order; packageContext adds package
 * obproxy-ce, a version and the first server's install and run paths. assertStatus also requires
 * the operate status to be NORMAL, so each template must finish its bookkeeping.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import static com.veldevel.ocp.core.task.common.ContextKey.HOST_IDS;
import static com.veldevel.ocp.core.task.common.ContextKey.OBPROXY_SERVER_IDS;
import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;
import com.veldevel.ocp.core.constant.operation.OperateStatus;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyClusterRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.engine.model.TaskStatus;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.executor.SimulatedHost;
import com.veldevel.ocp.executor.model.process.ProcessInfo;
import com.veldevel.ocp.obproxyops.ObproxyTestSupport;
import com.veldevel.ocp.odpsdk.ConnectProperties;
import com.veldevel.ocp.odpsdk.OdpOperatorFactory;
import com.veldevel.ocp.odpsdk.SimulatedProxy;
import com.veldevel.ocp.odpsdk.model.OdpParameter;
import com.veldevel.ocp.service.task.business.host.InstallRpmByPackageAndVersionTask;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The process jobs of a proxy server, each a template of its subtasks run by the task engine on a
 * simulated host.
 */
class ObproxyProcessTaskTest extends ObproxyTestSupport {

    private static final String NEW_VERSION = "4.3.0.0";

    @Autowired
    private ObproxyServerRepository serverRepository;

    @Autowired
    private ObproxyClusterRepository clusterRepository;

    @Test
    void startBringsUpStoppedServerWithOptionsOfItsWorkMode() {
        ObproxyClusterEntity cluster = cluster(ObproxyWorkMode.CONFIG_URL);
        ObproxyServerEntity server = server(cluster, host(), ObproxyServerStatus.STOPPED);
        startProxy(server);
        // Starting the proxy and then killing every process leaves the host as startProxy set it
        // up, unlike the failing-start test, but with nothing running, which matches STOPPED.
        host(server).stopProcesses(p -> true);

        assertThat(run(startTemplate(), context(server)).getStatus()).isEqualTo(TaskStatus.SUCCESSFUL);

        assertStatus(server, ObproxyServerStatus.RUNNING);
        // After the start both the proxy and its watchdog are running.
        assertThat(processNames(server)).containsExactlyInAnyOrder("obproxy", "obproxyd.sh");
        SimulatedProxy proxy = SimulatedProxy.at(server.getIp(), server.getSqlPort()).orElseThrow();
        // In CONFIG_URL mode the config-server URL passed to the proxy ends with the cluster's
        // name as ObproxyClusterName.
        assertThat(proxy.getValue("obproxy_config_server_url"))
                .endsWith("&ObproxyClusterName=" + cluster.getName());
        // The idc name also reaches the proxy as a start option.
        assertThat(proxy.getValue("proxy_idc_name")).isEqualTo("idc-a");
    }

    @Test
    void failedStartOrRestartRollsBackToTheFormerStatus() {
        // no package on the host: the binary is missing, so the process exits at once
        ObproxyServerEntity server = server(cluster(ObproxyWorkMode.CONFIG_URL), host(), ObproxyServerStatus.STOPPED);

        assertThat(run(startTemplate(), context(server)).getStatus()).isEqualTo(TaskStatus.FAILED);

        // The status is back to STOPPED and no process is left.
        assertStatus(server, ObproxyServerStatus.STOPPED);
        assertThat(processNames(server)).isEmpty();

        // a restart, whose former status is any, failing at its version check
        ObproxyServerEntity running = running(cluster(ObproxyWorkMode.CONFIG_URL));
        TemplateBuilder restart = new TemplateBuilder().name("Restart obproxy")
                .andThen(new PrepareRestartObproxyTask(), OBPROXY_SERVER_IDS)
                .andThen(new CheckProxyVersionTask(), OBPROXY_SERVER_IDS);
        assertThat(run(restart, packageContext(NEW_VERSION, running)).getStatus()).isEqualTo(TaskStatus.FAILED);

        // The server returns to RUNNING, the status it had before PrepareRestartObproxyTask.
        assertStatus(running, ObproxyServerStatus.RUNNING);
    }

    @Test
    void stopEndsProxyAndWatchdog() {
        ObproxyServerEntity server = running(cluster(ObproxyWorkMode.CONFIG_URL));

        // StopObproxyTask is keyed on host ids while the other two steps use server ids.
        TemplateBuilder template = new TemplateBuilder().name("Stop obproxy")
                .andThen(new PrepareStopObproxyTask(), OBPROXY_SERVER_IDS).andThen(new StopObproxyTask(), HOST_IDS)
                .andThen(new UpdateObproxyStatusTask(), OBPROXY_SERVER_IDS);
        assertThat(run(template, context(server)).getStatus()).isEqualTo(TaskStatus.SUCCESSFUL);

        assertStatus(server, ObproxyServerStatus.STOPPED);
        assertThat(processNames(server)).isEmpty();
        // No simulated proxy answers at the server's ip and SQL port any more.
        assertThat(SimulatedProxy.at(server.getIp(), server.getSqlPort())).isEmpty();
    }

    @Test
    void restartStartsNewProcessesKeepingTheProxyConfig() {
        // assertNewProcessAfter appends the status update to this template.
        assertNewProcessAfter(new TemplateBuilder().name("Restart obproxy")
                .andThen(new PrepareRestartObproxyTask(), OBPROXY_SERVER_IDS)
                .andThen(new RestartObproxyTask(), OBPROXY_SERVER_IDS));
    }

    @Test
    void hotRestartReplacesTheProcess() {
        // RecordObproxyInfoTask runs without a key, before the per-server hot restart and the wait
        // for it to finish.
        assertNewProcessAfter(new TemplateBuilder().name("Hot restart obproxy")
                .andThen(new PrepareRestartObproxyTask(), OBPROXY_SERVER_IDS).andThen(new RecordObproxyInfoTask())
                .andThen(new HotRestartObproxyTask(), OBPROXY_SERVER_IDS)
                .andThen(new WaitHotRestartObproxyFinishTask(), OBPROXY_SERVER_IDS));
    }

    @Test
    void hotRestartWithTheTaskTimeoutWaitsForANewProcessThatComesLater() throws InterruptedException {
        ObproxyServerEntity server = running(cluster(ObproxyWorkMode.CONFIG_URL));
        SimulatedProxy proxy = SimulatedProxy.at(server.getIp(), server.getSqlPort()).orElseThrow();
        // Per the test name, -1 here leaves the wait bounded by the task's own timeout.
        proxy.setParameter(OdpParameter.builder().name("hot_upgrade_rollback_timeout").value("-1").build());

        // Submitted rather than run so the test can change the proxy while the wait is in
        // progress; this template has no hot-restart step of its own.
        TaskInstance task = taskInstanceManager.submitManualTask(new TemplateBuilder().name("Hot restart obproxy")
                .andThen(new RecordObproxyInfoTask())
                .andThen(new WaitHotRestartObproxyFinishTask(), OBPROXY_SERVER_IDS).build(), context(server));
        // the new process comes up after the first check
        TimeUnit.SECONDS.sleep(1);
        // Changing proxy_local_cmd after the sleep is what lets the wait end successfully.
        proxy.setParameter(OdpParameter.builder().name("proxy_local_cmd").value("2").build());
        // waitForEnd blocks until the submitted task ends and returns it with its final status.
        assertThat(waitForEnd(task).getStatus()).isEqualTo(TaskStatus.SUCCESSFUL);
    }

    @Test
    void createClusterOfTwoServersFromScratchThenDeleteCleansThem() {
        ObproxyClusterEntity cluster = cluster(ObproxyWorkMode.CONFIG_URL);
        ObproxyServerEntity first = server(cluster, host(), ObproxyServerStatus.CREATING);
        ObproxyServerEntity second = server(cluster, host(), ObproxyServerStatus.CREATING);
        // Both servers share one context; the install and run paths are taken from the first
        // server.
        Context context = packageContext(VERSION, first, second);
        context.put(ContextKey.CLUSTER_NAME, cluster.getName());
        // The root@proxysys password, checked below both in the store and by logging in to each
        // server.
        context.put(ContextKey.ROOT_PROXY_SYS_PASSWORD, "Proxysys#1");

        // Install, then the start steps, then waiting until each proxy is reachable before the
        // passwords are set. AssignObproxyIdTask, SaveObproxyRootPasswordTask and
        // UpdateObproxyClusterVersionTask run without a key.
        TemplateBuilder create = startSteps(new TemplateBuilder().name("Create obproxy cluster")
                .addNode(new PrepareObproxyInstallTask())
                .andThen(new PrepareCreateObproxyTask(), OBPROXY_SERVER_IDS).andThen(new PrepareObLinkTask())
                .andThen(new InstallObproxyPackageTask(), HOST_IDS))
                .andThen(new WaitObproxyAccessibleWhenInstallTask(), OBPROXY_SERVER_IDS)
                .andThen(new SetObproxyRootPasswordTask(), OBPROXY_SERVER_IDS)
                .andThen(new SaveObproxyRootPasswordTask())
                .andThen(new SetObproxyUserPasswordForObTask(), OBPROXY_SERVER_IDS)
                .andThen(new AssignObproxyIdTask())
                .andThen(new RegisterObproxyExporterTask(), HOST_IDS)
                .andThen(new UpdateObproxyClusterVersionTask())
                .andThen(new UpdateObproxyStatusTask(), OBPROXY_SERVER_IDS);
        assertThat(run(create, context).getStatus()).isEqualTo(TaskStatus.SUCCESSFUL);

        assertThat(credentialService.acquireOdpPassword(cluster.getName())).isEqualTo("Proxysys#1");
        for (ObproxyServerEntity server : List.of(first, second)) {
            assertStatus(server, ObproxyServerStatus.RUNNING);
            assertThat(serverRepository.findById(server.getId()).orElseThrow().getObproxyId()).isNotNull();
            SimulatedHost host = host(server);
            // Exactly one package on each host, and its name starts with obproxy-ce-VERSION.
            assertThat(host.getPackages()).singleElement()
                    .satisfies(p -> assertThat(p.getFullPackageName()).startsWith("obproxy-ce-" + VERSION));
            assertThat(processNames(server)).containsExactlyInAnyOrder("obproxy", "obproxyd.sh");
            // The OB_PROXY exporter is registered exactly once.
            assertThat(host.getExporters()).containsExactly("OB_PROXY");
            // Logs in as root@proxysys with the new password; the result is not used, so any
            // failure shows up as an exception.
            OdpOperatorFactory.create(ConnectProperties.builder().address(server.getIp()).port(server.getSqlPort())
                    .username("root@proxysys").password("Proxysys#1").build());
        }

        // Delete reuses the create context, so it covers both servers, but only the first is
        // checked below.
        TemplateBuilder delete = new TemplateBuilder().name("Delete obproxy server")
                .andThen(new PrepareDeleteObproxyTask(), OBPROXY_SERVER_IDS)
                .andThen(new StopObproxyTask(), HOST_IDS).andThen(new CleanObproxyTask(), OBPROXY_SERVER_IDS)
                .andThen(new UninstallObproxyPackageTask(), HOST_IDS)
                .andThen(new OfflineObproxyExporterTask(), HOST_IDS);
        assertThat(run(delete, context).getStatus()).isEqualTo(TaskStatus.SUCCESSFUL);

        SimulatedHost host = host(first);
        assertThat(processNames(first)).isEmpty();
        assertThat(host.getPackages()).isEmpty();
        // Both the run path and the install path are removed, not only the process.
        assertThat(host.exists(first.getRunPath())).isFalse();
        assertThat(host.exists(first.getInstallPath())).isFalse();
        assertThat(host.getExporters()).isEmpty();
    }

    @Test
    void installRefusesNonEmptyInstallPathAndDropsTheServer() {
        ObproxyServerEntity server = server(cluster(ObproxyWorkMode.CONFIG_URL), host(), ObproxyServerStatus.CREATING);
        // A file in the install path makes that path non-empty before the install.
        host(server).writeFile(server.getInstallPath() + "/data", "in use");

        TemplateBuilder install = new TemplateBuilder().name("Add obproxy server")
                .addNode(new PrepareObproxyInstallTask())
                .andThen(new PrepareCreateObproxyTask(), OBPROXY_SERVER_IDS)
                .andThen(new InstallObproxyPackageTask(), HOST_IDS);
        assertThat(run(install, packageContext(VERSION, server)).getStatus()).isEqualTo(TaskStatus.FAILED);

        // The failed add removes the server row entirely and leaves no package on the host.
        assertThat(serverRepository.findById(server.getId())).isEmpty();
        assertThat(host(server).getPackages()).isEmpty();
    }

    @Test
    void upgradeRunsTheNewPackageVersion() {
        ObproxyClusterEntity cluster = cluster(ObproxyWorkMode.CONFIG_URL);
        ObproxyServerEntity server = running(cluster);

        RestartObproxydTask restartObproxyd = new RestartObproxydTask();
        // Pause set to 0 so the watchdog restart does not wait.
        restartObproxyd.setWaitPeriod(0);
        // The package step installs NEW_VERSION from the package context. The config files are
        // then prepared and copied, and a hot restart moves to the new binary. The watchdog
        // restart, version check, log level change and version updates follow.
        TemplateBuilder template = new TemplateBuilder().name("Upgrade obproxy")
                .andThen(new PrepareUpgradeObproxyTask(), OBPROXY_SERVER_IDS)
                .andThen(new InstallRpmByPackageAndVersionTask(), HOST_IDS)
                .andThen(new PrepareEtcForObproxyTask(), OBPROXY_SERVER_IDS)
                .andThen(new CopyObproxyConfigDbFileTask(), OBPROXY_SERVER_IDS)
                .andThen(new RecordObproxyInfoTask())
                .andThen(new HotRestartObproxyTask(), OBPROXY_SERVER_IDS)
                .andThen(new WaitHotRestartObproxyFinishTask(), OBPROXY_SERVER_IDS)
                .andThen(restartObproxyd, OBPROXY_SERVER_IDS)
                .andThen(new CheckProxyVersionTask(), OBPROXY_SERVER_IDS)
                .andThen(new ModifyObproxyLogLevelTask(), OBPROXY_SERVER_IDS)
                .andThen(new UpdateObproxyVersionTask(), OBPROXY_SERVER_IDS)
                .andThen(new UpdateObproxyClusterVersionTask())
                .andThen(new UpdateObproxyStatusTask(), OBPROXY_SERVER_IDS);
        assertThat(run(template, packageContext(NEW_VERSION, server)).getStatus()).isEqualTo(TaskStatus.SUCCESSFUL);

        assertStatus(server, ObproxyServerStatus.RUNNING);
        assertThat(serverRepository.findById(server.getId()).orElseThrow().getVersion()).isEqualTo(NEW_VERSION);
        // The cluster's max version follows the single server's new version.
        assertThat(clusterRepository.findById(cluster.getId()).orElseThrow().getMaxVersion()).isEqualTo(NEW_VERSION);
        SimulatedProxy proxy = SimulatedProxy.at(server.getIp(), server.getSqlPort()).orElseThrow();
        // The version info starts with the new version followed by a dash.
        assertThat(proxy.getVersionInfo()).startsWith(NEW_VERSION + "-");
        assertThat(proxy.getValue("syslog_level")).isEqualTo("WDIAG");
        // A .bak copy of the config file is left in the run path.
        assertThat(host(server).exists(server.getRunPath() + SimulatedProxy.CONFIG_FILE + ".bak")).isTrue();
        assertThat(processNames(server)).containsExactlyInAnyOrder("obproxy", "obproxyd.sh");
    }

    @Test
    void rsListRefreshSetsTheObClustersRootServers() {
        ObproxyClusterEntity cluster = cluster(ObproxyWorkMode.RS_LIST);
        // The OB cluster's root servers, given as a JSON list with one entry.
        link(cluster, obCluster("[{\"svr_ip\": \"10.9.1.1\", \"sql_port\": 2881}]"));
        ObproxyServerEntity server = running(cluster);

        TemplateBuilder template = new TemplateBuilder().name("Set obproxy rs list")
                .andThen(new SetObproxyRsListTask(), OBPROXY_SERVER_IDS);
        assertThat(run(template, context(server)).getStatus()).isEqualTo(TaskStatus.SUCCESSFUL);

        assertThat(SimulatedProxy.at(server.getIp(), server.getSqlPort()).orElseThrow().getValue("rootservice_list"))
                .isEqualTo("10.9.1.1:2881");
    }

    /**
     * Runs a restart-style template on a fresh running server, then checks the status, a changed
     * pid and both processes running.
     */
    private void assertNewProcessAfter(TemplateBuilder template) {
        ObproxyServerEntity server = running(cluster(ObproxyWorkMode.CONFIG_URL));
        // The pid is read from the simulated proxy before the run.
        int oldPid = pid(server);

        // Adds the status update to the caller's builder; each caller passes a new one.
        template.andThen(new UpdateObproxyStatusTask(), OBPROXY_SERVER_IDS);
        assertThat(run(template, context(server)).getStatus()).isEqualTo(TaskStatus.SUCCESSFUL);

        assertStatus(server, ObproxyServerStatus.RUNNING);
        assertThat(pid(server)).isNotEqualTo(oldPid);
        assertThat(processNames(server)).containsExactlyInAnyOrder("obproxy", "obproxyd.sh");
    }

    /**
     * Prepare, the start steps, a wait until the proxy is reachable, then the status update.
     */
    private TemplateBuilder startTemplate() {
        return startSteps(new TemplateBuilder().name("Start obproxy")
                .andThen(new PrepareStartObproxyTask(), OBPROXY_SERVER_IDS))
                .andThen(new WaitObproxyAccessibleTask(), OBPROXY_SERVER_IDS)
                .andThen(new UpdateObproxyStatusTask(), OBPROXY_SERVER_IDS);
    }

    /**
     * Appends the process and watchdog starts, polling without pauses.
     */
    private static TemplateBuilder startSteps(TemplateBuilder template) {
        StartObproxyTask start = new StartObproxyTask();
        start.setWaitPeriod(0);
        StartObproxydTask startObproxyd = new StartObproxydTask();
        startObproxyd.setWaitPeriod(0);
        return template.andThen(start, OBPROXY_SERVER_IDS).andThen(startObproxyd, OBPROXY_SERVER_IDS);
    }

    /**
     * A RUNNING server of an older version whose proxy and watchdog run on a new host.
     */
    private ObproxyServerEntity running(ObproxyClusterEntity cluster) {
        ObproxyServerEntity server = server(cluster, host(), ObproxyServerStatus.RUNNING);
        server.setVersion("4.2.1.0");
        // saveAndFlush writes the version before the proxy is started.
        serverRepository.saveAndFlush(server);
        startProxy(server);
        SimulatedHost host = host(server);
        // The watchdog is the host's built-in obproxyd.sh, started with the server's install path,
        // cluster name, SQL port, run user and run path.
        host.startObproxyd(host.downloadBuiltInFile("obproxyd.sh"), server.getInstallPath(), cluster.getName(),
                server.getSqlPort(), server.getRunUser(), server.getRunPath());
        return server;
    }

    private Context context(ObproxyServerEntity... servers) {
        Context context = new Context();
        // The cluster id comes from the first server only, so all servers passed in are expected
        // to share that cluster.
        context.put(ContextKey.OBPROXY_CLUSTER_ID, servers[0].getCluster().getId());
        context.putList(OBPROXY_SERVER_IDS,
                Arrays.stream(servers).map(s -> s.getId().toString()).collect(Collectors.toList()));
        // One host id per server, in the same order as the server ids.
        context.putList(HOST_IDS,
                Arrays.stream(servers).map(s -> s.getHostId().toString()).collect(Collectors.toList()));
        return context;
    }

    private Context packageContext(String version, ObproxyServerEntity... servers) {
        Context context = context(servers);
        context.put(ContextKey.PACKAGE_NAME, "obproxy-ce");
        context.put(ContextKey.PACKAGE_VERSION, version);
        context.put(ContextKey.INSTALL_PATH, servers[0].getInstallPath());
        context.put(ContextKey.OBPROXY_RUN_PATH, servers[0].getRunPath());
        return context;
    }

    private void assertStatus(ObproxyServerEntity server, ObproxyServerStatus status) {
        ObproxyServerEntity stored = serverRepository.findById(server.getId()).orElseThrow();
        assertThat(stored.getStatus()).isEqualTo(status);
        // The operate status must be NORMAL too, so a template that leaves it in any other state
        // fails here.
        assertThat(stored.getOperateStatus()).isEqualTo(OperateStatus.NORMAL);
    }

    private static SimulatedHost host(ObproxyServerEntity server) {
        return SimulatedHost.of(server.getIp());
    }

    private static List<String> processNames(ObproxyServerEntity server) {
        // Names of every process on the host with duplicates kept, so containsExactlyInAnyOrder
        // also catches a second proxy.
        return host(server).getProcesses(p -> true).stream().map(ProcessInfo::getName).collect(Collectors.toList());
    }

    private static int pid(ObproxyServerEntity server) {
        // The pid of the process behind the proxy that answers at the server's ip and SQL port.
        return SimulatedProxy.at(server.getIp(), server.getSqlPort()).orElseThrow().getProcess().getPid();
    }
}
