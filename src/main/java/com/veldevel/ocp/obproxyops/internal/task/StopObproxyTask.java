/*
 * Stops both obproxyd.sh and obproxy on one host and waits until neither process remains. The host
 * id comes from the HOST_IDS parallel context value, not from a server entity. The script is
 * stopped by keyword and the binary by name, then up to waitTimes checks run with waitPeriod
 * between them. Rollback is prohibited and does nothing.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.TaskUtils;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class StopObproxyTask implements Subtask {

    private final String OBPROXY_PROCESS_NAME = "obproxy";

    private final String OBPROXYD_PROCESS_NAME = "obproxyd.sh";

    @Getter
    private int waitTimes = 5;

    @Getter
    private int waitPeriod = 60;

    @Override
    public String getName() {
        return "Stop obproxy";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public void cancel() {

    }

    @Override
    public Context run(Context c) {
        HostOperationService hostOperationService = Beans.hostOperationService();
        // Each parallel branch gets its own host id from HOST_IDS.
        long hostId = ContextUtils.getContextParallelLongValue(c, ContextKey.HOST_IDS);
        hostOperationService.forceStopProcessByKeyword(hostId, OBPROXYD_PROCESS_NAME);
        hostOperationService.forceStopProcessByName(hostId, OBPROXY_PROCESS_NAME);
        boolean stopped = false;
        // The first check runs right after the kill calls with no pause. A pause follows only a
        // check that finds a process still present.
        for (int i = 0; i < waitTimes; i++) {
            if (!hostOperationService.processExists(hostId, OBPROXY_PROCESS_NAME) &&
                    !hostOperationService.processExists(hostId, OBPROXYD_PROCESS_NAME)) {
                log.info("obproxy quit");
                stopped = true;
                break;
            }
            log.info("obproxy not quit, wait...");
            TaskUtils.waitFor(waitPeriod);
        }
        // stopped stays false only when every check found either process still running.
        ExceptionUtils.unExpected(stopped, "obproxy not quit");
        return c;
    }

    @Override
    public Context rollback(Context c) {
        // can not rollback
        log.info("need to do nothing when rollback");
        return c;
    }

    @Override
    public boolean prohibitRollback() {
        return true;
    }

}
