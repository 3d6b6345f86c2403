/*
 * Checks that an obproxy host's version can join its cluster during takeover and records every
 * failure on the shared ObproxyHostPrecheckInfo instead of stopping at the first. The version,
 * read through the odp operator and trimmed to three components, must not be below 1.8.0. It must
 * also fall on the same side of 4.0.0 as the newest non-taking-over server, and it may not be
 * pre-4.0.0 when a linked OB cluster is past 4.0.0. The full build string is then stored on info
 * for later checkers.
 */
package com.veldevel.ocp.obproxyops.internal.takeover;

import com.veldevel.ocp.common.version.Version;
import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obproxyops.model.ObproxyHostPrecheckInfo;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import java.util.Comparator;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class StandardizationChecker extends AbstractObproxyParameterChecker {

    private static final String SUPPORTED_MINIMUM_VERSION = "1.8.0";
    private static final String NEW_VERSION_BOUNDARY = "4.0.0";

    public StandardizationChecker(ObproxyClusterEntity obproxyCluster, HostEntity host, int sqlPort,
            String passwd) {
        super(obproxyCluster, host, passwd, sqlPort);
    }

    @Override
    public boolean check(ObproxyHostPrecheckInfo info) {
        boolean result = true;

        // odpOperator is only usable after this call, so it must precede queryBinInfo.
        initOdpOperator();
        String obproxyVersionWithBuild = odpOperator.queryBinInfo().getVersionInfo();
        String obproxyVersion = standardizeObproxyVersion(obproxyVersionWithBuild.split("-")[0]);

        if (ObSdkUtils.versionBefore(obproxyVersion, SUPPORTED_MINIMUM_VERSION)) {
            info.setPassed(false);
            info.getErrorMessages().add(ObproxyHostPrecheckInfo.ErrorMessage.builder()
                    .message(ObproxyHostPrecheckInfo.FailedCause.OBPROXY_VERSION_NOT_SUPPORT
                            .getMessage(obproxyVersion))
                    .failedCause(ObproxyHostPrecheckInfo.FailedCause.OBPROXY_VERSION_NOT_SUPPORT)
                    .build());
            result = false;
        }
        // The untrimmed build string is stored, and ObproxyParameterChecker compares against it.
        info.setObproxyVersion(obproxyVersionWithBuild);

        Optional<String> obproxyClusterVersionOptional = getObproxyClusterVersion(obproxyCluster);
        if (obproxyClusterVersionOptional.isPresent()) {
            String obproxyClusterVersion = obproxyClusterVersionOptional.get();
            boolean obproxyVersionNew = ObSdkUtils.versionAfter(obproxyVersion, NEW_VERSION_BOUNDARY);
            boolean obproxyClusterVersionNew = ObSdkUtils.versionAfter(obproxyClusterVersion, NEW_VERSION_BOUNDARY);
            // Both sides must be new, or both old; a 3.x host joining a cluster whose newest
            // server is 4.x fails, as does the reverse.
            if (obproxyClusterVersionNew != obproxyVersionNew) {
                info.setPassed(false);
                info.getErrorMessages().add(ObproxyHostPrecheckInfo.ErrorMessage.builder()
                        .message(ObproxyHostPrecheckInfo.FailedCause.OBPROXY_VERSION_MIXED
                                .getMessage(obproxyVersion, obproxyClusterVersion))
                        .failedCause(ObproxyHostPrecheckInfo.FailedCause.OBPROXY_VERSION_MIXED)
                        .build());
                result = false;
            }
        }

        Optional<String> obVersionOptional = getObClusterVersion(obproxyCluster);
        if (obVersionOptional.isPresent()) {
            String obVersion = obVersionOptional.get();
            boolean obVersionAfter4 = ObSdkUtils.versionAfter(obVersion, NEW_VERSION_BOUNDARY);
            boolean odpVersionAfter4 = ObSdkUtils.versionAfter(obproxyVersion, NEW_VERSION_BOUNDARY);
            // Only a new OB cluster with an old proxy fails; an old OB cluster with a new proxy
            // passes.
            if (obVersionAfter4 && !odpVersionAfter4) {
                info.setPassed(false);
                info.getErrorMessages().add(ObproxyHostPrecheckInfo.ErrorMessage.builder()
                        .message(ObproxyHostPrecheckInfo.FailedCause.OBPROXY_VERSION_NOT_MATCH
                                .getMessage(obproxyVersion, obVersion))
                        .failedCause(ObproxyHostPrecheckInfo.FailedCause.OBPROXY_VERSION_NOT_MATCH)
                        .build());
                result = false;
            }
        }

        return result;
    }

    private String standardizeObproxyVersion(String version) {
        String[] nums = version.split("\\.");
        if (nums.length > 3) {
            return nums[0] + "." + nums[1] + "." + nums[2];
        }
        return version;
    }

    private Optional<String> getObproxyClusterVersion(ObproxyClusterEntity obproxyCluster) {
        // Servers still being taken over are excluded, so the host being checked does not set the
        // reference version; the highest remaining version wins, and the result is empty when none
        // remain.
        return obproxyCluster.getServers().stream()
                .filter(server -> server.getStatus() != ObproxyServerStatus.TAKINGOVER)
                .map(ObproxyServerEntity::getVersion)
                .max(Comparator.comparing(Version::new));
    }

    private Optional<String> getObClusterVersion(ObproxyClusterEntity obproxyCluster) {
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        // A link whose OB cluster is not found contributes an empty string to the Version
        // comparison, and the result is empty only when there are no links.
        return obproxyCluster.getObLinks().stream()
                .map(obLink -> {
                    Optional<ObClusterEntity> clusterEntity =
                            clusterDaoManager.getByNameAndObClusterId(obLink.getObClusterName(), obLink.getObClusterId());
                    if (clusterEntity.isPresent()) {
                        return clusterEntity.get().getObVersion();
                    }
                    return "";
                })
                .max(Comparator.comparing(Version::new));
    }

}
