package com.veldevel.ocp.core.task.common;

/**
 * Kind of object a task tag names.
 */
public enum TaskObjectType {
    OBPROXY_CLUSTER,
    OBPROXY_SERVER
}
