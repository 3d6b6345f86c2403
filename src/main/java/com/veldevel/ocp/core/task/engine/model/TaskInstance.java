/*
 * JPA entity holding one task run in table task_instance, with its object tags in table
 * task_instance_tag joined by task_instance_id. TaskInstanceRepository looks instances up by
 * status, name and tag.
 */
package com.veldevel.ocp.core.task.engine.model;

import com.veldevel.ocp.core.task.common.TaskTag;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A submitted task: its template name, status, context (JSON; the final one once it ends) and the
 * objects it operates on.
 */
@Getter
@Setter
@Entity
@Table(name = "task_instance")
public class TaskInstance {

    /**
     * The database assigns the id on insert, so it stays null until the entity is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    /**
     * Stored as the constant's name, so renaming a TaskStatus constant orphans existing rows,
     * while reordering constants does not.
     */
    @Enumerated(EnumType.STRING)
    private TaskStatus status;
    @Lob
    private String context;
    /**
     * Loaded together with the instance, so tags can be read after the persistence session closes.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "task_instance_tag", joinColumns = @JoinColumn(name = "task_instance_id"))
    private List<TaskTag> tags = new ArrayList<>();
    private OffsetDateTime createTime;
    private OffsetDateTime finishTime;
}
