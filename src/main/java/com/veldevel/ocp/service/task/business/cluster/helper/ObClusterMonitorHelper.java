package com.veldevel.ocp.service.task.business.cluster.helper;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.monitor.MetricService;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores obproxy samples in the metric store, labelled with the server and its cluster.
 */
public class ObClusterMonitorHelper {

    /**
     * Value 1 with an empty reason when the server could be connected, 0 with the failure reason
     * otherwise.
     */
    public static void storeObproxyConnectableMetric(ObproxyServerEntity server, String failedReason, int value) {
        Map<String, String> labels = labels(server);
        // Added after the common labels, so this metric carries one label more than the others.
        labels.put("reason", failedReason);
        // Looked up on each call, because these helpers are static.
        BeanUtils.getBean(MetricService.class).storeMetric("obproxy_connectable", labels, value);
    }

    public static void storeObproxyMetric(String metricName, ObproxyServerEntity server, double value) {
        BeanUtils.getBean(MetricService.class).storeMetric(metricName, labels(server), value);
    }

    private static Map<String, String> labels(ObproxyServerEntity server) {
        Map<String, String> labels = new HashMap<>();
        // The server's cluster must be set, or this line throws.
        labels.put("obproxy_cluster_id", String.valueOf(server.getCluster().getId()));
        labels.put("obproxy_cluster", server.getCluster().getName());
        labels.put("svr_ip", server.getIp());
        // Stored as text; a null port gives the label "null".
        labels.put("svr_port", String.valueOf(server.getSqlPort()));
        return labels;
    }
}
