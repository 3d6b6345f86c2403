package com.veldevel.ocp.service.task.business;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;

/**
 * Empty head node of a flow; run and rollback pass the context through unchanged.
 */
public class StartNode implements Subtask {

    @Override
    public String getName() {
        return "Start node";
    }

    @Override
    public int getDefaultTimeout() {
        return 0;
    }

    @Override
    public Context run(Context c) {
        // The same context object is returned, so later nodes see what earlier nodes put in it.
        return c;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }

    @Override
    public void cancel() {
        // do nothing
    }
}
