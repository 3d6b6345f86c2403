package com.veldevel.ocp.core.constant.obproxy;

/**
 * Lock status stored on an obproxy cluster; a locked cluster takes no new operation.
 */
public enum ObproxyClusterLockStatus {

    /**
     * Only two states: a cluster is locked or takes new operations.
     */
    LOCK,
    UNLOCK
}
