package com.veldevel.ocp.core.constant.iam;

/**
 * Kind of resource an organization owns.
 */
public enum ResourceType {

    /**
     * Spelled OBPROXY, unlike OB_PROXY in HostServiceType and AccessTargetType.
     */
    OBPROXY
}
