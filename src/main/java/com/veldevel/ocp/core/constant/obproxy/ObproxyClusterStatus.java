package com.veldevel.ocp.core.constant.obproxy;

/**
 * Status of an obproxy cluster, computed from the statuses of its servers.
 */
public enum ObproxyClusterStatus {

    /**
     * Declaration order is no severity order; compare statuses by identity, not ordinal.
     */
    CREATING,
    DELETING,
    OPERATING,
    RESTARTING,
    STARTING,
    STOPPING,
    UPGRADING,
    UNAVAILABLE,
    NODE_CRASH,
    EMPTY,
    RUNNING
}
