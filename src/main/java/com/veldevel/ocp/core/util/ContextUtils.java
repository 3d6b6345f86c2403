package com.veldevel.ocp.core.util;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Typed reads of a task context. A "single or list" read takes the single key when it is set, else
 * the parallel value of the list key, so a step works both in a one-object flow and in a fan-out.
 */
public class ContextUtils {

    public static Long getObproxyServerId(Context c) {
        return getLongValue(c, ContextKey.OBPROXY_SERVER_ID, ContextKey.OBPROXY_SERVER_IDS);
    }

    public static Long getHostId(Context c) {
        return getLongValue(c, ContextKey.HOST_ID, ContextKey.HOST_IDS);
    }

    public static String get(Context c, ContextKey singleKey, ContextKey listKey) {
        String value = c.get(singleKey);
        // The single key wins. For example, HOST_ID 5 set alongside a HOST_IDS parallel value of 7
        // gives 5.
        return value != null ? value : c.getParallelValue(listKey);
    }

    public static Long getLongValue(Context c, ContextKey singleKey, ContextKey listKey) {
        return toLong(get(c, singleKey, listKey));
    }

    public static Long getContextParallelLongValue(Context c, ContextKey listKey) {
        // Ignores any single key; only the fan-out element is read.
        return toLong(c.getParallelValue(listKey));
    }

    public static String getContextValue(Context c, ContextKey key) {
        return c.get(key);
    }

    public static Long getContextLongValue(Context c, ContextKey key) {
        return c.getLong(key);
    }

    public static boolean getContextBooleanValue(Context c, ContextKey key) {
        return c.getBoolean(key);
    }

    /**
     * Null when the key is absent.
     */
    public static List<String> getContextList(Context c, ContextKey key) {
        return c.getList(key);
    }

    /**
     * Empty when the key is absent.
     */
    public static List<Long> getContextLongList(Context c, ContextKey key) {
        List<String> list = c.getList(key);
        // Every element must parse as a Long, or a NumberFormatException is thrown.
        return list == null ? new ArrayList<>() : list.stream().map(Long::valueOf).collect(Collectors.toList());
    }

    private static Long toLong(String value) {
        // Null stays null. Text such as "12a" throws NumberFormatException.
        return value == null ? null : Long.valueOf(value);
    }
}
