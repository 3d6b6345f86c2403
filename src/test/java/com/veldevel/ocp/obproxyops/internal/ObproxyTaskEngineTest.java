/*
 * Runs small task templates through the real task engine against obproxy cluster and server rows.
 * It checks three behaviours. A subtask fanned out over OBPROXY_SERVER_IDS runs once per server
 * and sees the status an earlier node wrote. A failure rolls back the nodes that ran, except one
 * that prohibits rollback. A running start task is reported as the operating task of its server.
 * The nested Step and Blocker subtasks report to the test through the static LOG and the static
 * latches, because the engine, not the test, calls them.
 */
package com.veldevel.ocp.obproxyops.internal;

import static com.veldevel.ocp.core.task.common.ContextKey.OBPROXY_SERVER_IDS;
import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;
import com.veldevel.ocp.core.constant.operation.OperateStatus;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.model.obproxy.ObproxyServer;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.engine.model.TaskStatus;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obproxyops.ObproxyTestSupport;
import com.veldevel.ocp.obproxyops.internal.task.FinishTask;
import com.veldevel.ocp.obproxyops.internal.task.PrepareRefreshObproxyTask;
import com.veldevel.ocp.obproxyops.internal.task.PrepareStartObproxyTask;
import com.veldevel.ocp.obproxyops.internal.task.UpdateObproxyStatusTask;
import com.veldevel.ocp.service.task.business.StartNode;
import com.veldevel.ocp.service.task.business.WaitNode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.Value;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The task engine as the module uses it: fan-out, rollback and the operating-task finder.
 */
class ObproxyTaskEngineTest extends ObproxyTestSupport {

    /**
     * Shared by every Step. A copy-on-write list lets steps append while the engine runs and the
     * test reads afterwards. The tests that fill it clear it after their assertions so the next
     * test starts from an empty log.
     */
    private static final List<String> LOG = new CopyOnWriteArrayList<>();

    /**
     * Opened once by the finder test to let Blocker return. A CountDownLatch can't be reset, so
     * once it is open any later Blocker run passes straight through.
     */
    private static final CountDownLatch RELEASE = new CountDownLatch(1);

    /**
     * Used to read server rows back by id after a task has changed them.
     */
    @Autowired
    private ObproxyServiceImpl obproxyService;

    @Test
    void fanOutRunsEachServerAndLaterNodesReadWhatEarlierWrote() {
        ObproxyClusterEntity cluster = cluster(ObproxyWorkMode.CONFIG_URL);
        List<ObproxyServerEntity> servers = List.of(server(cluster, host(), ObproxyServerStatus.RUNNING),
                server(cluster, host(), ObproxyServerStatus.RUNNING));

        // StartNode, then PrepareRefreshObproxyTask fanned over the server ids, then the check
        // Step fanned the same way, then UpdateObproxyStatusTask per server, with a WaitNode
        // between each fanned stage. The check step neither fails nor prohibits rollback.
        TaskInstance task = run(new TemplateBuilder().name("Refresh obproxy").addNode(new StartNode())
                .andThen(new PrepareRefreshObproxyTask(), OBPROXY_SERVER_IDS).andThen(new WaitNode())
                .andThen(new Step("check", false, false), OBPROXY_SERVER_IDS).andThen(new WaitNode())
                .andThen(new UpdateObproxyStatusTask(), OBPROXY_SERVER_IDS), context(cluster, servers));

        assertThat(task.getStatus()).isEqualTo(TaskStatus.SUCCESSFUL);
        // Each check run must log REFRESHING, the status the prepare step left on its server.
        // There is one entry per server, in the order of the server list.
        assertThat(LOG).containsExactlyElementsOf(servers.stream()
                .map(s -> "run check " + s.getId() + " REFRESHING").collect(Collectors.toList()));
        // After UpdateObproxyStatusTask each server is back to RUNNING with operate status NORMAL.
        servers.forEach(s -> assertThat(obproxyService.nullSafeGetServer(s.getId()))
                .extracting(ObproxyServerEntity::getStatus, ObproxyServerEntity::getOperateStatus)
                .containsExactly(ObproxyServerStatus.RUNNING, OperateStatus.NORMAL));
        LOG.clear();
    }

    @Test
    void failureRollsBackWhatRanExceptWhatProhibitsRollback() {
        ObproxyClusterEntity cluster = cluster(ObproxyWorkMode.CONFIG_URL);
        ObproxyServerEntity server = server(cluster, host(), ObproxyServerStatus.STOPPED);

        // For one STOPPED server the template runs the prepare step, then 'kept', which prohibits
        // rollback, then 'broken', which throws.
        TaskInstance task = run(new TemplateBuilder().name("Start obproxy")
                .addNode(new StartNode()).andThen(new PrepareStartObproxyTask(), OBPROXY_SERVER_IDS)
                .andThen(new Step("kept", false, true), OBPROXY_SERVER_IDS)
                .andThen(new Step("broken", true, false), OBPROXY_SERVER_IDS), context(cluster, List.of(server)));

        assertThat(task.getStatus()).isEqualTo(TaskStatus.FAILED);
        // Both steps saw STARTING, set by the prepare step. Only 'broken' logs a rollback, because
        // 'kept' prohibits its own.
        assertThat(LOG).containsExactly("run kept " + server.getId() + " STARTING",
                "run broken " + server.getId() + " STARTING", "rollback broken");
        // The server ends STOPPED and NORMAL again, so the rollback undid the prepare step's
        // change to STARTING.
        assertThat(obproxyService.nullSafeGetServer(server.getId()))
                .extracting(ObproxyServerEntity::getStatus, ObproxyServerEntity::getOperateStatus)
                .containsExactly(ObproxyServerStatus.STOPPED, OperateStatus.NORMAL);
        LOG.clear();
    }

    @Test
    void finderGivesTheRunningStartTaskOfAStartingServerOnly() throws InterruptedException {
        ObproxyClusterEntity cluster = cluster(ObproxyWorkMode.CONFIG_URL);
        ObproxyServerEntity server = server(cluster, host(), ObproxyServerStatus.STOPPED);
        ObproxyServerEntity running = server(cluster(ObproxyWorkMode.CONFIG_URL), host(), ObproxyServerStatus.RUNNING);

        // Submitted directly instead of through run, so the test keeps control while the Blocker
        // node holds the task open.
        TaskInstance task = taskInstanceManager.submitManualTask(new TemplateBuilder().name("Start obproxy")
                .addNode(new StartNode()).andThen(new PrepareStartObproxyTask(), OBPROXY_SERVER_IDS).andThen(new Blocker()).build(),
                context(cluster, List.of(server)));
        // Once Blocker is running, the prepare step has already marked the server.
        assertThat(Blocker.STARTED.await(20, TimeUnit.SECONDS)).isTrue();

        ObproxyServer starting = obproxyService.getObproxyCluster(cluster.getId()).getObproxies().get(0);
        assertThat(starting.getStatus()).isEqualTo(ObproxyServerStatus.STARTING);
        assertThat(starting.getOperatingTaskInstanceId()).isEqualTo(task.getId());
        // A RUNNING server in another cluster has no task working on it, so no operating task id
        // is reported for it.
        assertThat(obproxyService.getObproxyCluster(running.getCluster().getId()).getObproxies().get(0)
                .getOperatingTaskInstanceId()).isNull();
        // Opening the latch lets Blocker return so the task can end SUCCESSFUL.
        RELEASE.countDown();
        assertThat(waitForEnd(task).getStatus()).isEqualTo(TaskStatus.SUCCESSFUL);
    }

    /**
     * Server ids go in as strings. Each fanned branch then reads its own id, as Step does through
     * ContextUtils.getObproxyServerId.
     */
    private static Context context(ObproxyClusterEntity cluster, List<ObproxyServerEntity> servers) {
        Context context = new Context();
        context.put(ContextKey.OBPROXY_CLUSTER_ID, cluster.getId());
        context.putList(OBPROXY_SERVER_IDS,
                servers.stream().map(s -> s.getId().toString()).collect(Collectors.toList()));
        return context;
    }

    /**
     * Logs its runs with the server and the status the server has then, and its rollbacks.
     */
    @Value
    static class Step implements Subtask {

        String name;
        /**
         * When true, run throws after logging, which fails the task.
         */
        boolean fails;
        /**
         * Returned by prohibitRollback. When true this step's rollback is skipped, as the rollback
         * test asserts.
         */
        boolean noRollback;

        public String getName() {
            return name;
        }

        public int getDefaultTimeout() {
            return 10;
        }

        public Context run(Context c) {
            // Each fanned branch carries the id of one server.
            Long serverId = ContextUtils.getObproxyServerId(c);
            // Step is built with new rather than by Spring, so the service comes from BeanUtils.
            // The status is read at run time, so it shows what earlier nodes wrote.
            LOG.add("run " + name + " " + serverId + " "
                    + BeanUtils.getBean(ObproxyServiceImpl.class)
                    .nullSafeGetServer(serverId).getStatus());
            if (fails) {
                // The message is the step name. The thrown exception is what fails the task and
                // starts the rollback.
                throw new IllegalStateException(name);
            }
            return c;
        }

        public Context rollback(Context c) {
            // Only the name is logged, so the test sees which steps rolled back but not for which
            // server.
            LOG.add("rollback " + name);
            return c;
        }

        public void cancel() {}

        public boolean prohibitRollback() {
            return noRollback;
        }
    }

    /**
     * Holds its task until the test releases it.
     */
    static class Blocker extends FinishTask {

        /**
         * Counted down once when a run begins. It can't be reset, so it signals only the first
         * Blocker run in the JVM.
         */
        static final CountDownLatch STARTED = new CountDownLatch(1);

        @Override
        public Context run(Context c) {
            // Signals the test before blocking, so the test can inspect server state while the
            // task is still running.
            STARTED.countDown();
            try {
                // Waits at most 30 seconds, so the task still ends if the test never releases it.
                RELEASE.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns normally.
                Thread.currentThread().interrupt();
            }
            return c;
        }
    }
}
