package com.veldevel.ocp.core.mc.enums;

/**
 * Role of a server cluster among the clusters of a multi-cluster deployment; exactly one leads.
 */
public enum OcpClusterRole {

    LEADER,
    FOLLOWER
}
