package com.veldevel.ocp.core.task;

import static com.veldevel.ocp.core.task.common.ContextKey.OBPROXY_SERVER_IDS;
import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.common.lang.pattern.InterruptibleRetryer;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.engine.model.TaskStatus;
import com.veldevel.ocp.core.task.engine.repository.TaskInstanceRepository;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.TaskUtils;
import com.veldevel.ocp.service.task.TaskService;
import com.veldevel.ocp.service.task.business.StartNode;
import com.veldevel.ocp.service.task.business.WaitNode;
import com.veldevel.ocp.service.task.param.TaskInstanceTagQueryParam;
import com.veldevel.ocp.service.task.query.AbstractTaskFinder;
import com.veldevel.ocp.service.task.query.RuleBasedTaskQueryMapper;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@SpringBootTest
class TaskEngineTest {

    private static final List<String> LOG = new CopyOnWriteArrayList<>();

    @Autowired
    private TaskInstanceManager taskInstanceManager;
    @Autowired
    private TaskInstanceRepository taskInstanceRepository;
    @Autowired
    private TaskService taskService;
    @Autowired
    private PlatformTransactionManager transactionManager;

    @BeforeEach
    void clearLog() {
        LOG.clear();
    }

    @Test
    void fanOutRunsAfterCommitAndLaterNodesSeeEarlierValues() {
        Template template = new TemplateBuilder().name("Refresh obproxy").addNode(new StartNode())
                .andThen(step("a")).andThen(step("b"), OBPROXY_SERVER_IDS).andThen(new WaitNode())
                .andThen(step("c")).build();
        Finder finder = new Finder(taskService);
        TaskInstance task = new TransactionTemplate(transactionManager).execute(status -> {
            TaskInstance submitted = taskInstanceManager.submitManualTask(template, serverContext());
            // tagged with the cluster and servers the context names; every matching rule counts
            assertThat(finder.find(5L, new Rule(true, "Other", false), new Rule(true, "Refresh obproxy", false)))
                    .contains(submitted.getId());
            assertThat(finder.find(2L, new Rule(true, "Refresh obproxy", true))).contains(submitted.getId());
            assertThat(finder.find(5L, new Rule(true, "Other", false), new Rule(false, "Refresh obproxy", false)))
                    .isEmpty();
            assertThat(finder.find(6L, new Rule(true, "Refresh obproxy", false))).isEmpty();
            TaskUtils.waitFor(1);
            assertThat(LOG).isEmpty();
            return submitted;
        });

        TaskInstance ended = waitForEnd(task.getId());
        assertThat(ended.getStatus()).isEqualTo(TaskStatus.SUCCESSFUL);
        assertThat(LOG).containsExactly("run a:null:null", "run b:1:a", "run b:2:b", "run c:null:b");
        assertThat(ended.getContext()).contains("\"seen\":\"c\"");
        assertThat(finder.find(5L, new Rule(true, "Refresh obproxy", false))).isEmpty();
    }

    @Test
    void failureRetriesThenRollsBackNewestFirstExceptProhibited() {
        Template template = new TemplateBuilder().name("Broken").addNode(step("a"))
                .andThen(new Step("b", null, 0, true))
                .andThen(new Step("c", 2L, 2, false), OBPROXY_SERVER_IDS)
                .andThen(step("d")).build();

        TaskInstance ended = waitForEnd(taskInstanceManager.submitManualTask(template, serverContext()).getId());
        assertThat(ended.getStatus()).isEqualTo(TaskStatus.FAILED);
        assertThat(LOG).containsExactly("run a:null:null", "run b:null:a", "run c:1:b", "run c:2:c",
                "run c:2:c", "run c:2:c", "rollback c:2", "rollback c:1", "rollback a:null");
    }

    private static Context serverContext() {
        Context context = new Context();
        context.put(ContextKey.OBPROXY_CLUSTER_ID, 5L);
        context.putList(OBPROXY_SERVER_IDS, List.of("1", "2"));
        return context;
    }

    private TaskInstance waitForEnd(Long id) {
        assertThat(InterruptibleRetryer.callWithLastResult(
                () -> taskInstanceRepository.findById(id).orElseThrow().getStatus() != TaskStatus.RUNNING, 1, 20))
                .isTrue();
        return taskInstanceRepository.findById(id).orElseThrow();
    }

    private static Step step(String name) {
        return new Step(name, null, 0, false);
    }

    /**
     * Logs "run name:serverId:seen" and "rollback name:serverId", writes its name as "seen" and fails
     * its runs for server failOn.
     */
    record Step(String name, Long failOn, int retries, boolean noRollback) implements Subtask {

        public String getName() {
            return name;
        }

        public int getDefaultTimeout() {
            return 10;
        }

        public Context run(Context c) {
            Long serverId = ContextUtils.getObproxyServerId(c);
            LOG.add("run " + name + ":" + serverId + ":" + c.get("seen"));
            c.put("seen", name);
            if (serverId != null && serverId.equals(failOn)) {
                throw new IllegalStateException("failed " + name);
            }
            return c;
        }

        public Context rollback(Context c) {
            LOG.add("rollback " + name + ":" + ContextUtils.getObproxyServerId(c));
            return c;
        }

        public void cancel() {}

        public int getRetryCount() {
            return retries;
        }

        public boolean prohibitRollback() {
            return noRollback;
        }
    }

    record Rule(boolean match, String task, boolean byServer) implements RuleBasedTaskQueryMapper.TaskQueryMapRule<Long> {

        public boolean matches(Long id) {
            return match;
        }

        public void buildParam(TaskInstanceTagQueryParam.TaskInstanceTagQueryParamBuilder builder, Long id) {
            if (byServer) {
                builder.obproxyServerId(id);
            } else {
                builder.obproxyClusterId(id);
            }
        }

        public List<String> getTaskNameList() {
            return List.of(task);
        }
    }

    static class Finder extends AbstractTaskFinder {

        Finder(TaskService taskService) {
            super(taskService);
        }

        Optional<Long> find(Long id, Rule... rules) {
            return findOperatingTask(id, new RuleBasedTaskQueryMapper<>(List.of(rules)));
        }
    }
}
