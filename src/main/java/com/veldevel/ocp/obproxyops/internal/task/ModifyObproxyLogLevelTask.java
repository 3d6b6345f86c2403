package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obproxyops.ObproxyParameterService;
import com.veldevel.ocp.obproxyops.ObproxyService;
import com.veldevel.ocp.obproxyops.model.ObproxyClusterParameterChange;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.odpsdk.OdpOperator;
import com.veldevel.ocp.odpsdk.model.OdpParameter;
import com.veldevel.ocp.service.obproxy.SystemOdpOperatorFactory;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Sets syslog_level=WDIAG when obproxy is upgraded across version 4.2.3.0, unless syslog_level has been modified.
 */
@Slf4j
public class ModifyObproxyLogLevelTask implements Subtask {
    private static final String SYSLOG_LEVEL_PARAMETER_NAME = "syslog_level";

    @Override
    public String getName() {
        return "Modify obproxy log level";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context c) {
        if (!isVersionValid(c) || isSyslogLevelModified(c)) {
            log.info("Do not need to modify syslog_level.");
            return c;
        }
        Long serverId = ContextUtils.getContextParallelLongValue(c, ContextKey.OBPROXY_SERVER_IDS);
        SystemOdpOperatorFactory systemOdpOperatorFactory = BeanUtils.getBean(SystemOdpOperatorFactory.class);
        OdpOperator odpOperator = systemOdpOperatorFactory.createOdpOperator(serverId);
        odpOperator.setParameter(SYSLOG_LEVEL_PARAMETER_NAME, "WDIAG");
        log.info("Set syslog_level to WDIAG success.");
        return c;
    }

    private boolean isVersionValid(Context c) {
        ObproxyService obproxyService = BeanUtils.getBean(ObproxyService.class);
        Long serverId = ContextUtils.getContextParallelLongValue(c, ContextKey.OBPROXY_SERVER_IDS);
        ObproxyServerEntity serverEntity = obproxyService.nullSafeGetServer(serverId);
        String sourceVersion = serverEntity.getVersion();
        // The target version comes from the PACKAGE_VERSION context entry, so this check depends
        // on that entry being filled in.
        String targetVersion = ContextUtils.getContextValue(c, ContextKey.PACKAGE_VERSION);

        log.info("Obproxy server={}, current version={}, target version={}.",
                serverId, sourceVersion, targetVersion);

        return ObSdkUtils.versionBefore(sourceVersion, "4.2.3.0")
                && ObSdkUtils.versionAfter(targetVersion, "4.2.3.0");
    }

    private boolean isSyslogLevelModified(Context c) {
        Long clusterId = ContextUtils.getContextLongValue(c, ContextKey.OBPROXY_CLUSTER_ID);
        Long serverId = ContextUtils.getContextParallelLongValue(c, ContextKey.OBPROXY_SERVER_IDS);

        // If ocp recorded that user has modified syslog_level, we do not change it.
        ObproxyParameterService obproxyParameterService = BeanUtils.getBean(ObproxyParameterService.class);
        List<ObproxyClusterParameterChange> syslogLevelChangeRecordList =
                obproxyParameterService.listObproxyClusterParameterChanges(clusterId,
                        SYSLOG_LEVEL_PARAMETER_NAME, null, null, null);
        if (!syslogLevelChangeRecordList.isEmpty()) {
            log.info("OCP has modification record for syslog_level.");
            return true;
        }

        // If we query syslog_level via odp, any value besides INFO implies user has modified syslog_level.
        SystemOdpOperatorFactory systemOdpOperatorFactory = BeanUtils.getBean(SystemOdpOperatorFactory.class);
        OdpOperator odpOperator = systemOdpOperatorFactory.createOdpOperator(serverId);
        List<OdpParameter> syslogLevelParameters = odpOperator.listParametersByKey(SYSLOG_LEVEL_PARAMETER_NAME);

        // If the proxy reports no syslog_level entry, the task fails here instead of treating the
        // value as unmodified.
        ExceptionUtils.require(!syslogLevelParameters.isEmpty(), ErrorCodes.COMMON_UNEXPECTED,
                "Cannot query parameter syslog_level value.", "Cannot query parameter syslog_level value.");
        String syslogLevelValue = syslogLevelParameters.get(0).getValue();
        // The comparison is exact and case-sensitive. Only "INFO" counts as untouched, so a value
        // such as "info" is treated as modified and left alone.
        if (!"INFO".equals(syslogLevelValue)) {
            log.info("Current syslog_level is {}, maybe it has been modified.", syslogLevelValue);
            return true;
        }
        return false;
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
