package com.veldevel.ocp.core.constant.operation;

import java.util.Arrays;

/**
 * Whether a task is operating on an object; stored in task contexts as its {@code toString()}.
 */
public enum OperateStatus {

    NORMAL,
    OPERATING;

    /**
     * Exact, case-sensitive match. A null or unknown value throws java.lang's
     * IllegalArgumentException, not the server's error-coded one.
     */
    public static OperateStatus fromValue(String value) {
        return Arrays.stream(values()).filter(s -> s.toString().equals(value)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown operate status: " + value));
    }
}
