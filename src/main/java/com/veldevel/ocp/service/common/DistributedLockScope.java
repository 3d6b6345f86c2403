package com.veldevel.ocp.service.common;

/**
 * The nodes a {@link DistributedLock} excludes each other on.
 */
public enum DistributedLockScope {

    /**
     * The only scope, so every lock excludes across all nodes.
     */
    ALL
}
