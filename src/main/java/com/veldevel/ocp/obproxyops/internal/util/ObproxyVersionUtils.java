/*
 * Finds the highest and lowest proxy version among a cluster's servers and writes them onto the
 * cluster entity. Both finders copy the server collection and start from the first server's
 * version. They compare the rest through ObSdkUtils and return empty for a cluster without
 * servers. updateVersionMessageForProxyCluster calls both finders and sets each field either to
 * the result or to null.
 */
package com.veldevel.ocp.obproxyops.internal.util;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.util.CollectionUtils;

@Slf4j
public class ObproxyVersionUtils {
    /**
     * Replaces the current value only when versionAfter reports the server's version as after it,
     * so among equal versions the first one seen is kept.
     */
    public static Optional<String> getMaxVersionInCluster(ObproxyClusterEntity obproxyCluster) {
        List<ObproxyServerEntity> obproxyServers = new ArrayList<>(obproxyCluster.getServers());
        if (CollectionUtils.isEmpty(obproxyServers)) {
            return Optional.empty();
        }
        String maxVersion = obproxyServers.get(0).getVersion();
        for (ObproxyServerEntity server : obproxyServers) {
            String curVersion = server.getVersion();
            if (ObSdkUtils.versionAfter(curVersion, maxVersion)) {
                maxVersion = curVersion;
            }
        }
        return Optional.of(maxVersion);
    }

    /**
     * Mirrors the maximum search, replacing the current value only when versionBefore reports the
     * server's version as before it.
     */
    public static Optional<String> getMinVersionInCluster(ObproxyClusterEntity obproxyCluster) {
        List<ObproxyServerEntity> obproxyServers = new ArrayList<>(obproxyCluster.getServers());
        if (CollectionUtils.isEmpty(obproxyServers)) {
            return Optional.empty();
        }
        String minVersion = obproxyServers.get(0).getVersion();
        for (ObproxyServerEntity server : obproxyServers) {
            String curVersion = server.getVersion();
            if (ObSdkUtils.versionBefore(curVersion, minVersion)) {
                minVersion = curVersion;
            }
        }
        return Optional.of(minVersion);
    }

    /**
     * Both fields are overwritten on every call, and an empty cluster clears them to null rather
     * than leaving the previous values.
     */
    public static void updateVersionMessageForProxyCluster(ObproxyClusterEntity obproxyClusterEntity) {
        Optional<String> maxVersion = getMaxVersionInCluster(obproxyClusterEntity);
        if (maxVersion.isPresent()) {
            log.info("The max version of obproxy cluster:{} is {}.",
                    obproxyClusterEntity.getName(), maxVersion.get());
            obproxyClusterEntity.setMaxVersion(maxVersion.get());
        } else {
            log.info("Obproxy cluster:{} is empty, will update max version to null", obproxyClusterEntity.getName());
            obproxyClusterEntity.setMaxVersion(null);
        }
        Optional<String> minVersion = getMinVersionInCluster(obproxyClusterEntity);
        if (minVersion.isPresent()) {
            log.info("The min version of obproxy cluster:{} is {}.",
                    obproxyClusterEntity.getName(), minVersion.get());
            obproxyClusterEntity.setMinVersion(minVersion.get());
        } else {
            log.info("Obproxy cluster:{} is empty, will update min version to null", obproxyClusterEntity.getName());
            obproxyClusterEntity.setMinVersion(null);
        }
    }
}
