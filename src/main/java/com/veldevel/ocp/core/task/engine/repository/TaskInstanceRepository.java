/*
 * Spring Data repository for TaskInstance that adds a status, name and tag query to the inherited
 * CRUD methods.
 */
package com.veldevel.ocp.core.task.engine.repository;

import com.veldevel.ocp.core.task.common.TaskObjectType;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.engine.model.TaskStatus;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Task instances the task engine stores.
 */
public interface TaskInstanceRepository extends JpaRepository<TaskInstance, Long> {

    /**
     * The tag join yields one row per matching tag, and distinct folds them back. For example,
     * status RUNNING with names {a, b} and tag (type, 7) returns each running task named a or b
     * that carries object 7 once.
     */
    @Query("select distinct t from TaskInstance t join t.tags g where t.status = :status and t.name in :names"
            + " and g.objectType = :objectType and g.objectId = :objectId")
    List<TaskInstance> findByStatusAndNamesAndTag(@Param("status") TaskStatus status,
            @Param("names") Collection<String> names, @Param("objectType") TaskObjectType objectType,
            @Param("objectId") Long objectId);
}
