package com.veldevel.ocp.core.task.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * Values shared by the nodes of a task. Values are kept as strings (a missing key gives null) and
 * lists as string lists; ContextKey and String keys share one namespace. A fan-out run also sees
 * its own list element as the parallel value of the fan-out key.
 */
public class Context {

    @Getter
    private final Map<String, String> values = new HashMap<>();
    @Getter
    private final Map<String, List<String>> lists = new HashMap<>();
    private ContextKey parallelKey;
    private String parallelValue;

    public void put(ContextKey key, Object value) {
        put(key.getValue(), value);
    }

    /**
     * Stores the value's string form; a null value removes the key.
     */
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value.toString());
        }
    }

    public void putLong(String key, Long value) {
        put(key, value);
    }

    public void putList(ContextKey key, List<String> list) {
        lists.put(key.getValue(), list);
    }

    public String get(ContextKey key) {
        return get(key.getValue());
    }

    public String get(String key) {
        return values.get(key);
    }

    public Long getLong(ContextKey key) {
        String value = get(key);
        return value == null ? null : Long.valueOf(value);
    }

    public boolean getBoolean(ContextKey key) {
        return Boolean.parseBoolean(get(key));
    }

    public List<String> getList(ContextKey key) {
        return getList(key.getValue());
    }

    public List<String> getList(String key) {
        return lists.get(key);
    }

    public boolean contains(ContextKey key) {
        return values.containsKey(key.getValue()) || lists.containsKey(key.getValue());
    }

    /**
     * The element of the list under {@code listKey} that the current run handles, or null when the
     * run is not fanned out over that key.
     */
    public String getParallelValue(ContextKey listKey) {
        return listKey == parallelKey ? parallelValue : null;
    }

    /**
     * Set by the engine before each run; a null key clears it.
     */
    public void setParallelValue(ContextKey listKey, String value) {
        parallelKey = listKey;
        parallelValue = value;
    }
}
