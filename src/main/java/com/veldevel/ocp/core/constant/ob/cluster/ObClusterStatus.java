package com.veldevel.ocp.core.constant.ob.cluster;

/**
 * Status of an OB cluster.
 */
public enum ObClusterStatus {

    /**
     * ObproxyClusterStatus has its own OPERATING and UNAVAILABLE; the enums are not
     * interchangeable.
     */
    RUNNING,
    UNAVAILABLE,
    OPERATING
}
