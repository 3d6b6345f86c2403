/*
 * Runs the same retry loop as the parent task during installation, but each try calls
 * tryToCreateOdpOperator instead of createOdpOperator. It reuses the parent's run method, default
 * timeout and retry fields.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.TaskUtils;
import com.veldevel.ocp.service.obproxy.SystemOdpOperatorFactory;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class WaitObproxyAccessibleWhenInstallTask extends WaitObproxyAccessibleTask {

    @Override
    protected void waitForObproxyConnectable(ObproxyServerEntity serverEntity) {
        SystemOdpOperatorFactory systemObproxyOperatorFactory = BeanUtils.getBean(SystemOdpOperatorFactory.class);
        for (int i = 0; i < waitTimes; i++) {
            try {
                // Only this call differs from the parent; the retry count, pause and rethrow of
                // the last failure behave identically.
                systemObproxyOperatorFactory.tryToCreateOdpOperator(serverEntity);
                break;
            } catch (Exception e) {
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
