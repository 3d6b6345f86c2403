package com.veldevel.ocp.core.constant.obproxy;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Which obproxy port a load-balancer resource pool forwards to, as the pool's {@code mode} gives it.
 */
@Getter
@AllArgsConstructor
public enum ObproxyLBMode {

    SQL("sql"),
    RPC("rpc");

    private final String value;

    /**
     * The mode with that value, or null for a mode that registers no port.
     */
    public static ObproxyLBMode fromValue(String value) {
        // Case-insensitive, so "SQL" and "sql" both give SQL; a null or unknown value matches
        // nothing and gives null.
        return Arrays.stream(values()).filter(m -> m.value.equalsIgnoreCase(value)).findFirst().orElse(null);
    }
}
