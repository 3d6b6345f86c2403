package com.veldevel.ocp.core.task.engine.model;

/**
 * Status of a task instance.
 */
public enum TaskStatus {
    /**
     * Stored by name in task_instance, so a renamed constant breaks existing rows.
     */
    RUNNING,
    SUCCESSFUL,
    FAILED
}
