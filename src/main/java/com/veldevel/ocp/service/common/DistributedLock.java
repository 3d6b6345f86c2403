package com.veldevel.ocp.service.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runs the method while holding the lock of that name, so no two calls under one name overlap.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DistributedLock {

    /**
     * Calls with equal names exclude each other, while different names run concurrently.
     */
    String name();

    DistributedLockScope scope() default DistributedLockScope.ALL;
}
