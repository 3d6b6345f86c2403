package com.veldevel.ocp.core.task.engine.manager;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.common.TaskObjectType;
import com.veldevel.ocp.core.task.common.TaskTag;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.engine.model.TaskStatus;
import com.veldevel.ocp.core.task.engine.repository.TaskInstanceRepository;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.task.runtime.Template;

import jakarta.annotation.PreDestroy;

import java.time.OffsetDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Stores task instances and runs them on a background executor.
 */
@Slf4j
@Service
public class TaskInstanceManager {

    private final ExecutorService executor = Executors.newCachedThreadPool();

    @Autowired
    private TaskInstanceRepository taskInstanceRepository;

    public TaskInstance submitManualTask(Template template, Context context) {
        return submitManualTask(template, context, Collections.emptyList());
    }

    /**
     * Stores a RUNNING instance tagged with the given tags plus the obproxy cluster and servers the
     * context names, and starts it; inside a transaction it starts only after the commit, so its
     * first node sees the rows the caller wrote.
     */
    public TaskInstance submitManualTask(Template template, Context context, List<TaskTag> tags) {
        TaskInstance instance = new TaskInstance();
        instance.setName(template.getName());
        instance.setStatus(TaskStatus.RUNNING);
        instance.setContext(JsonUtils.toJsonString(context));
        instance.setTags(new ArrayList<>(Stream.concat(tags.stream(), contextTags(context)).distinct()
                .collect(Collectors.toList())));
        instance.setCreateTime(OffsetDateTime.now());
        TaskInstance saved = taskInstanceRepository.saveAndFlush(instance);
        Runnable start = () -> executor.execute(() -> run(saved.getId(), template, context));
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    start.run();
                }
            });
        } else {
            start.run();
        }
        return saved;
    }

    private Stream<TaskTag> contextTags(Context context) {
        List<String> serverIds = new ArrayList<>();
        if (context.getList(ContextKey.OBPROXY_SERVER_IDS) != null) {
            serverIds.addAll(context.getList(ContextKey.OBPROXY_SERVER_IDS));
        }
        if (context.get(ContextKey.OBPROXY_SERVER_ID) != null) {
            serverIds.add(context.get(ContextKey.OBPROXY_SERVER_ID));
        }
        Stream<TaskTag> servers = serverIds.stream().map(id -> tag(TaskObjectType.OBPROXY_SERVER, id));
        String clusterId = context.get(ContextKey.OBPROXY_CLUSTER_ID);
        return clusterId == null ? servers : Stream.concat(Stream.of(tag(TaskObjectType.OBPROXY_CLUSTER, clusterId)), servers);
    }

    private static TaskTag tag(TaskObjectType type, String id) {
        return TaskTag.builder().objectType(type).objectId(Long.valueOf(id)).build();
    }

    /**
     * Runs the nodes in order, a fan-out node once per list element. On a failure every run so far,
     * the failed one included, is rolled back newest first, except those that prohibit it.
     */
    private void run(Long id, Template template, Context context) {
        log.info("Task {} '{}' starts", id, template.getName());
        Deque<NodeRun> runs = new ArrayDeque<>();
        TaskStatus status = TaskStatus.SUCCESSFUL;
        try {
            for (Template.Node node : template.getNodes()) {
                List<String> values = node.getParallelKey() == null ? Collections.singletonList(null)
                        : context.getList(node.getParallelKey());
                for (String value : values) {
                    NodeRun nodeRun = new NodeRun(node.getSubtask(), node.getParallelKey(), value);
                    runs.push(nodeRun);
                    nodeRun.execute(context);
                }
            }
        } catch (Exception e) {
            log.error("Task {} '{}' failed, rolling back", id, template.getName(), e);
            status = TaskStatus.FAILED;
            for (NodeRun nodeRun : runs) {
                nodeRun.rollback(context);
            }
        }
        context.setParallelValue(null, null);
        TaskInstance instance = taskInstanceRepository.findById(id).orElseThrow();
        instance.setStatus(status);
        instance.setContext(JsonUtils.toJsonString(context));
        instance.setFinishTime(OffsetDateTime.now());
        taskInstanceRepository.save(instance);
        log.info("Task {} '{}' ends {}", id, template.getName(), status);
    }

    @PreDestroy
    public void shutdown() {
        executor.shutdownNow();
    }

    /**
     * One run of a node: the subtask and, for a fan-out node, the list element it handles.
     */
    @Value
    private static class NodeRun {

        Subtask subtask;
        ContextKey parallelKey;
        String parallelValue;

        void execute(Context context) {
            context.setParallelValue(parallelKey, parallelValue);
            try {
                subtask.run(context);
            } catch (RuntimeException e) {
                RuntimeException failure = e;
                for (int i = 1; i <= subtask.getRetryCount(); i++) {
                    log.warn("Subtask '{}' failed, retry {}", subtask.getName(), i, failure);
                    try {
                        subtask.retry(context);
                        return;
                    } catch (RuntimeException retryError) {
                        failure = retryError;
                    }
                }
                throw failure;
            }
        }

        void rollback(Context context) {
            if (subtask.prohibitRollback()) {
                log.info("Subtask '{}' prohibits rollback", subtask.getName());
                return;
            }
            context.setParallelValue(parallelKey, parallelValue);
            try {
                subtask.rollback(context);
            } catch (RuntimeException e) {
                log.error("Rollback of subtask '{}' failed", subtask.getName(), e);
            }
        }
    }
}
