package com.veldevel.ocp.core.constant.obproxy;

import java.util.Arrays;

/**
 * Status of an obproxy server; tasks store it in their context as its {@code toString()} and read it
 * back with {@link #fromValue(String)}.
 */
public enum ObproxyServerStatus {

    /**
     * The constant names are the stored form, so renaming one makes contexts saved earlier
     * unreadable.
     */
    RUNNING,
    UNAVAILABLE,
    STOPPED,
    CREATING,
    DELETING,
    STARTING,
    STOPPING,
    RESTARTING,
    UPGRADING,
    REFRESHING,
    TAKINGOVER,
    MOVINGOUT,
    SSL_UPDATING,
    SSL_ENABLING,
    SSL_DISABLING;

    /**
     * Exact, case-sensitive match on the name. A null or unknown value throws java.lang's
     * IllegalArgumentException, not the server's error-coded one.
     */
    public static ObproxyServerStatus fromValue(String value) {
        return Arrays.stream(values()).filter(s -> s.toString().equals(value)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown obproxy server status: " + value));
    }
}
