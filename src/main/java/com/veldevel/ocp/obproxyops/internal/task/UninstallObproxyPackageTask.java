/*
 * Removes both the "obproxy" and the "obproxy-ce" packages from one host, whose id is taken from
 * HOST_IDS. Rollback does nothing, so packages that were removed are not reinstalled.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UninstallObproxyPackageTask implements Subtask {

    private final String OBPROXY_PACKAGE_NAME = "obproxy";

    private final String OBPROXY_PACKAGE_NAME_CE = "obproxy-ce";

    @Getter
    private int waitTimes = 5;

    @Getter
    private int waitPeriod = 60;

    @Override
    public String getName() {
        return "Uninstall obproxy package";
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
        // Reads one host id from the HOST_IDS entry through the parallel-value helper rather than
        // a plain single-value key.
        long hostId = ContextUtils.getContextParallelLongValue(c, ContextKey.HOST_IDS);
        // The standard package is removed first and the community package second, each with a null
        // third argument; an exception from the first call prevents the second.
        hostOperationService.uninstallRpm(hostId, OBPROXY_PACKAGE_NAME, null);
        hostOperationService.uninstallRpm(hostId, OBPROXY_PACKAGE_NAME_CE, null);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("need to do nothing when rollback");
        return c;
    }

}
