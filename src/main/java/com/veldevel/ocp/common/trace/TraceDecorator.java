/*
 * Wraps a Runnable so it runs under the MDC captured when decorate was called on the caller's
 * thread. Afterwards it restores whatever MDC the running thread had, so pooled threads do not
 * carry one task's trace into the next.
 */
package com.veldevel.ocp.common.trace;

import java.util.Map;

import org.slf4j.MDC;

/**
 * Carries the caller's trace context (the logging MDC) onto the thread that runs a task.
 */
public class TraceDecorator {

    public Runnable decorate(Runnable runnable) {
        Map<String, String> context = MDC.getCopyOfContextMap();
        return () -> {
            Map<String, String> previous = MDC.getCopyOfContextMap();
            // A caller with no context clears the worker's MDC rather than leaving an earlier
            // task's values in place.
            if (context == null) {
                MDC.clear();
            } else {
                MDC.setContextMap(context);
            }
            try {
                runnable.run();
            } finally {
                if (previous == null) {
                    MDC.clear();
                } else {
                    MDC.setContextMap(previous);
                }
            }
        };
    }
}
