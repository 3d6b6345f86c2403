package com.veldevel.ocp.service.task.query;

import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.engine.model.TaskStatus;
import com.veldevel.ocp.service.task.TaskService;

import java.util.Optional;

/**
 * Finds the task still operating on an entity, as the entity's mapper describes it.
 */
public abstract class AbstractTaskFinder {

    private final TaskService taskService;

    protected AbstractTaskFinder(TaskService taskService) {
        this.taskService = taskService;
    }

    /**
     * Id of a RUNNING task that one of the matching rules names and whose tags name the entity.
     */
    protected <T> Optional<Long> findOperatingTask(T entity, TaskQueryMapper<T> mapper) {
        // Rules are queried in order, and later rules are not queried once one returns a task. The
        // result is empty when no rule matches.
        return mapper.toQueryParams(entity).stream()
                .flatMap(param -> taskService.findTasks(param, TaskStatus.RUNNING).stream())
                .map(TaskInstance::getId)
                .findFirst();
    }
}
