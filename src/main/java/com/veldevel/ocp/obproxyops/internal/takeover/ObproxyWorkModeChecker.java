/*
 * Infers an obproxy host's work mode from its enable_sharding and obproxy_config_server_url values
 * and fails the precheck when that differs from the work mode recorded for the cluster. The
 * inferred mode is stored on the info object before the comparison, so ObproxyParameterChecker can
 * use it even when this check fails.
 */
package com.veldevel.ocp.obproxyops.internal.takeover;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.obproxyops.model.ObproxyHostPrecheckInfo;

public class ObproxyWorkModeChecker extends AbstractObproxyParameterChecker {

    public ObproxyWorkModeChecker(ObproxyClusterEntity obproxyCluster, HostEntity host, Integer sqlPort,
            String passwd) {
        super(obproxyCluster, host, passwd, sqlPort);
    }

    @Override
    public boolean check(ObproxyHostPrecheckInfo info) {
        ObproxyWorkMode clusterWorkMode = obproxyCluster.getWorkMode();
        String configUrl = getParameterValue("obproxy_config_server_url");
        String sharding = getParameterValue("enable_sharding");
        ObproxyWorkMode workMode;
        // Sharding takes precedence: with enable_sharding "true" in any case, the mode is
        // OB_SHARDING even if a config URL is set.
        if (sharding.equalsIgnoreCase("True")) {
            workMode = ObproxyWorkMode.OB_SHARDING;
        } else {
            // An empty config server URL means the proxy uses an RS list; any non-empty value
            // means CONFIG_URL.
            workMode = StringUtils.isEmpty(configUrl) ? ObproxyWorkMode.RS_LIST : ObproxyWorkMode.CONFIG_URL;
        }
        info.setWorkMode(workMode);
        // The error message carries the host's mode first and the cluster's mode second.
        if (workMode != clusterWorkMode) {
            info.setPassed(false);
            info.getErrorMessages().add(ObproxyHostPrecheckInfo.ErrorMessage.builder()
                    .message(ObproxyHostPrecheckInfo.FailedCause.WORK_MODE_NOT_MATCHED
                            .getMessage(workMode.getValue(), clusterWorkMode.getValue()))
                    .failedCause(ObproxyHostPrecheckInfo.FailedCause.WORK_MODE_NOT_MATCHED)
                    .build());
            return false;
        }
        return true;
    }
}
