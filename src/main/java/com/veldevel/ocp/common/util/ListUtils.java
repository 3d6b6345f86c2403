package com.veldevel.ocp.common.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Helpers for lists and streams.
 */
public class ListUtils {

    /**
     * A filter that keeps the first element seen for each key.
     */
    public static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        // One set per returned predicate, so use each predicate for one stream only. The
        // concurrent set keeps the adds correct in a parallel stream.
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return element -> seen.add(keyExtractor.apply(element));
    }
}
