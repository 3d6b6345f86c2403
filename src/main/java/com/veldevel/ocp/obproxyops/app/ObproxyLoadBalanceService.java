/*
 * Cleanup of client-side load-balance data bound to an obproxy cluster.
 */
package com.veldevel.ocp.obproxyops.app;

import java.util.List;

/**
 * Client-side load-balance apps over obproxy servers.
 */
public interface ObproxyLoadBalanceService {

    void deleteLoadBalanceAppByObproxyCluster(Long obproxyClusterId);

    /**
     * Limited to the listed servers of that cluster.
     */
    void deleteObproxyServerInfoByObproxyCluster(Long obproxyClusterId, List<Long> obproxyServerIds);
}
