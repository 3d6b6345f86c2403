// Stand-in for the named sequences of the leader server cluster, kept in memory.
package com.veldevel.ocp.core.mc.operation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Same rules as SequenceService: a value is handed out and advanced by one, a new sequence starts at 1.
 */
public class McSequenceOperationManager {

    /** Sequence name to the value it hands out next. */
    private final Map<String, Long> nextValues = new ConcurrentHashMap<>();

    public long getSequence(String name) {
        return nextValues.compute(name, (key, next) -> next == null ? 2L : next + 1) - 1;
    }

    /**
     * Sets the next value to {@code next} only if it still is {@code expectedCurrent}.
     */
    public void updateSequence(String name, long expectedCurrent, long next) {
        nextValues.replace(name, expectedCurrent, next);
    }
}
