package com.veldevel.ocp.core.task.engine.model;

public enum TaskStatus {
    RUNNING,
    SUCCESSFUL,
    FAILED
}
