package com.veldevel.ocp.core.constant.obproxy;

/**
 * Load-balancer status of an obproxy server; the SETTING states last while the weight is being changed.
 */
public enum ObproxyLBStatus {

    ONLINE,
    OFFLINE,
    /**
     * A check for ONLINE or OFFLINE by equality does not match the matching SETTING state.
     */
    ONLINE_SETTING,
    OFFLINE_SETTING
}
