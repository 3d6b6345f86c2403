package com.veldevel.ocp.service.task.query;

import com.veldevel.ocp.service.task.param.TaskInstanceTagQueryParam;

import java.util.List;

/**
 * Tells which tasks may be operating on an entity: one query per kind of task, none when it is idle.
 */
public interface TaskQueryMapper<T> {

    /**
     * An empty list means no task can be operating on the entity, so callers may treat it as idle.
     */
    List<TaskInstanceTagQueryParam> toQueryParams(T entity);
}
