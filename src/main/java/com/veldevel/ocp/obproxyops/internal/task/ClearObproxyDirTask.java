/*
 * Deprecated subtask that clears the obproxy directory on one host, taking its host id from the
 * parallel HOST_IDS list. rollback only logs.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obproxyops.internal.ObproxyHostOperationService;

import lombok.extern.slf4j.Slf4j;

@Deprecated
@Slf4j
public class ClearObproxyDirTask implements Subtask {

    @Override
    public String getName() {
        return "Clear obproxy dir";
    }

    @Override
    public int getDefaultTimeout() {
        // Its 60-second budget is much shorter than the 1800 used by the other tasks here.
        return 60;
    }

    @Override
    public Context run(Context c) {
        ObproxyHostOperationService obproxyHostOperationService =
                BeanUtils.getBean(ObproxyHostOperationService.class);
        // Each parallel instance clears the directory of its own host from HOST_IDS.
        long hostId = ContextUtils.getContextParallelLongValue(c, ContextKey.HOST_IDS);
        obproxyHostOperationService.clearObproxyDir(hostId);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("need to do nothing when rollback.");
        return c;
    }

    @Override
    public void cancel() {}
}
