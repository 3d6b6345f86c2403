/*
 * Runs once per server taken from a parallel id list. It asks the running obproxy binary for its
 * version through an OdpOperator and compares that version with the package version in the
 * context.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.odpsdk.OdpOperator;
import com.veldevel.ocp.service.obproxy.SystemOdpOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

/**
 * Checks that the running proxy server version equals the target package version.
 */
@Slf4j
public class CheckProxyVersionTask implements Subtask {

    @Override
    public String getName() {
        return "Check proxy version";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context context) {
        String targetVersion = ContextUtils.getContextValue(context, ContextKey.PACKAGE_VERSION);
        // getContextParallelLongValue picks the one server id this parallel instance handles from
        // OBPROXY_SERVER_IDS.
        Long serverId = ContextUtils.getContextParallelLongValue(context, ContextKey.OBPROXY_SERVER_IDS);
        SystemOdpOperatorFactory systemOdpOperatorFactory = Beans.systemOdpOperatorFactory();

        OdpOperator odpOperator = systemOdpOperatorFactory.createOdpOperator(serverId);
        // The version comes from the live binary through the operator, not from the stored server
        // record.
        String currentProxyServerVersion = odpOperator.queryBinInfo().getVersionInfo();

        log.info("Target version is: {}", targetVersion);
        log.info("The running proxy server version is: {}", currentProxyServerVersion);
        // The versionEqual result is the condition, and the running version is passed as the
        // argument for the message.
        ExceptionUtils.unExpected(ObSdkUtils.versionEqual(targetVersion, currentProxyServerVersion),
                "The running proxy server version is not same with target version.", currentProxyServerVersion);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        log.info("Do nothing when rollback.");
        return context;
    }

    @Override
    public void cancel() {}
}
