/*
 * Waits until a connection operator can be created for the proxy server named in the context. It
 * tries up to waitTimes times with waitPeriod between tries and rethrows the final failure. The
 * fields and the wait method are protected so subclasses can swap the connection call and keep the
 * loop.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.TaskUtils;
import com.veldevel.ocp.obproxyops.ObproxyService;
import com.veldevel.ocp.service.obproxy.SystemOdpOperatorFactory;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class WaitObproxyAccessibleTask implements Subtask {

    /**
     * With the defaults, at most 100 tries and 99 pauses of 10 occur, since no pause follows the
     * last try.
     */
    protected int waitTimes = 100;
    protected int waitPeriod = 10;

    @Override
    public String getName() {
        return "Wait obproxy accessible";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context context) {
        Long serverId = ContextUtils.getObproxyServerId(context);
        ObproxyService obproxyService = BeanUtils.getBean(ObproxyService.class);
        ObproxyServerEntity serverEntity = obproxyService.nullSafeGetServer(serverId);
        waitForObproxyConnectable(serverEntity);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        log.info("Do nothing when rollback.");
        return context;
    }

    @Override
    public void cancel() {
    }

    protected void waitForObproxyConnectable(ObproxyServerEntity serverEntity) {
        SystemOdpOperatorFactory systemObproxyOperatorFactory = BeanUtils.getBean(SystemOdpOperatorFactory.class);
        // A waitTimes of zero or less skips the loop, and the method returns without ever trying
        // to connect.
        for (int i = 0; i < waitTimes; i++) {
            try {
                systemObproxyOperatorFactory.createOdpOperator(serverEntity);
                // Success leaves the loop before the pause, so no extra wait follows the first
                // good connection.
                break;
            } catch (Exception e) {
                // Only the final failure is logged with its stack trace and rethrown; earlier
                // failures are logged briefly and retried.
                if (i == waitTimes - 1) {
                    log.info("obproxy can not be connected", e);
                    throw e;
                }
                log.info("obproxy can not be connected yet");
            }
            TaskUtils.waitFor(waitPeriod);
        }
    }
}
