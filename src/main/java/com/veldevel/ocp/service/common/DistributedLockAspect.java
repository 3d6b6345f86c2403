package com.veldevel.ocp.service.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Serialises the methods marked {@link DistributedLock} per lock name. This server is the only node, so a
 * lock of this process covers every scope. Its order puts it outside the transaction advice (lowest
 * precedence), so the lock is released after the commit.
 */
@Aspect
@Component
@Order(0)
public class DistributedLockAspect {

    /**
     * One lock per name, kept for the process's lifetime. computeIfAbsent makes concurrent first
     * calls share one lock.
     */
    private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    @Around("@annotation(distributedLock)")
    public Object lock(ProceedingJoinPoint joinPoint, DistributedLock distributedLock) throws Throwable {
        ReentrantLock lock = locks.computeIfAbsent(distributedLock.name(), name -> new ReentrantLock());
        // Reentrant, so a locked method can call another method of the same name on the same
        // thread.
        lock.lock();
        try {
            return joinPoint.proceed();
        } finally {
            lock.unlock();
        }
    }
}
