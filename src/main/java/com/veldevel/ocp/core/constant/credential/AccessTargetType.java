package com.veldevel.ocp.core.constant.credential;

/**
 * What a stored credential gives access to.
 */
public enum AccessTargetType {

    /**
     * Spelled OB_PROXY here but OBPROXY in ResourceType; the enums are separate.
     */
    OB,
    OB_PROXY
}
