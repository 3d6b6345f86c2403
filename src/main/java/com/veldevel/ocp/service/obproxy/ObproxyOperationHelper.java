/*
 * Static helpers that fold an obproxy cluster's server rows into cluster-level facts: a status
 * derived from the set of server statuses, the lowest and highest server versions, and whether the
 * lowest version is after 4.0.0. The attach methods copy these results onto the ObproxyCluster
 * model. ObproxyMonitorScheduler compares this same status before and after each check.
 */
package com.veldevel.ocp.service.obproxy;

import com.veldevel.ocp.common.version.Version;
import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Derives an obproxy cluster's status and versions from its servers.
 */
public class ObproxyOperationHelper {

    private static final String OBPROXY_4 = "4.0.0";

    public static void attachObProxyClusterStatus(ObproxyClusterEntity entity, ObproxyCluster model) {
        model.setClusterStatus(getObProxyClusterStatus(entity));
    }

    /**
     * EMPTY without servers; the operation a server is in (OPERATING when servers are in different
     * ones or in one without a cluster status of its own); else RUNNING when every server runs,
     * UNAVAILABLE when none does and NODE_CRASH otherwise.
     */
    public static ObproxyClusterStatus getObProxyClusterStatus(ObproxyClusterEntity entity) {
        // A set, so duplicates collapse: three RUNNING servers give {RUNNING}.
        Set<ObproxyServerStatus> statuses = entity.getServers().stream().map(ObproxyServerEntity::getStatus)
                .collect(Collectors.toSet());
        if (statuses.isEmpty()) {
            return ObproxyClusterStatus.EMPTY;
        }
        // An operation outranks health. For example, {RUNNING, UPGRADING} gives UPGRADING, while
        // {STARTING, STOPPING} gives two operations and so OPERATING.
        Set<ObproxyClusterStatus> operations = statuses.stream().map(ObproxyOperationHelper::operationOf)
                .filter(Objects::nonNull).collect(Collectors.toSet());
        if (!operations.isEmpty()) {
            return operations.size() == 1 ? operations.iterator().next() : ObproxyClusterStatus.OPERATING;
        }
        if (statuses.equals(Set.of(ObproxyServerStatus.RUNNING))) {
            return ObproxyClusterStatus.RUNNING;
        }
        // Only RUNNING, UNAVAILABLE and STOPPED reach this point. For example, {RUNNING, STOPPED}
        // gives NODE_CRASH and {STOPPED, UNAVAILABLE} gives UNAVAILABLE.
        return statuses.contains(ObproxyServerStatus.RUNNING) ? ObproxyClusterStatus.NODE_CRASH
                : ObproxyClusterStatus.UNAVAILABLE;
    }

    /**
     * The lowest and highest versions of the servers.
     */
    public static void attachObProxyClusterVersions(ObproxyClusterEntity entity, ObproxyCluster model) {
        // Null versions are skipped and the rest are sorted with Version as the key, so the first
        // and last entries are the minimum and maximum. With no versions at all, the model's
        // fields are left untouched.
        List<String> versions = entity.getServers().stream().map(ObproxyServerEntity::getVersion)
                .filter(Objects::nonNull).sorted(Comparator.comparing(Version::new)).collect(Collectors.toList());
        if (!versions.isEmpty()) {
            model.setMinVersion(versions.get(0));
            model.setMaxVersion(versions.get(versions.size() - 1));
        }
    }

    public static boolean isAfterObProxy4(ObproxyCluster cluster) {
        return isAfter4(cluster.getMinVersion());
    }

    public static boolean isAfterObProxy4(ObproxyClusterEntity cluster) {
        return isAfter4(cluster.getMinVersion());
    }

    private static boolean isAfter4(String minVersion) {
        // A null minimum version counts as not after 4.0.0; otherwise the comparison is left to
        // ObSdkUtils.versionAfter.
        return minVersion != null && ObSdkUtils.versionAfter(minVersion, OBPROXY_4);
    }

    private static ObproxyClusterStatus operationOf(ObproxyServerStatus status) {
        // The three steady states map to null, so the caller filters them out. Any status not
        // listed here falls through to the generic OPERATING.
        switch (status) {
            case RUNNING:
            case UNAVAILABLE:
            case STOPPED:
                return null;
            case CREATING:
                return ObproxyClusterStatus.CREATING;
            case DELETING:
                return ObproxyClusterStatus.DELETING;
            case STARTING:
                return ObproxyClusterStatus.STARTING;
            case STOPPING:
                return ObproxyClusterStatus.STOPPING;
            case RESTARTING:
                return ObproxyClusterStatus.RESTARTING;
            case UPGRADING:
                return ObproxyClusterStatus.UPGRADING;
            default:
                return ObproxyClusterStatus.OPERATING;
        }
    }
}
