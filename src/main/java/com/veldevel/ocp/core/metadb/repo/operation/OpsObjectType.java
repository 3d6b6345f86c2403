package com.veldevel.ocp.core.metadb.repo.operation;

/**
 * Kind of object whose status transitions are recorded.
 */
public enum OpsObjectType {

    /**
     * Stored by name in ops_status_transition, so renaming a constant breaks the existing rows.
     */
    OBPROXY_CLUSTER,
    OBPROXY_SERVER
}
