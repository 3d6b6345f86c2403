package com.veldevel.ocp.common.lang.pattern;

import java.util.function.Consumer;

/**
 * Small idioms.
 */
public class Standard {

    /**
     * Runs the block on the object and returns the object.
     */
    public static <T> T apply(T obj, Consumer<T> block) {
        // Lets an object be set up inside one expression, e.g. apply(new T(), t -> t.setX(1)).
        block.accept(obj);
        return obj;
    }
}
