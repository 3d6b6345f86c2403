// Stand-in for the metric store's model: the values of one group at one time step.
package com.veldevel.ocp.monitor.model;

import java.util.HashMap;

import lombok.Getter;

/**
 * Metric name to its Double value, plus the group's label values; the timestamp is in epoch seconds.
 */
@Getter
public class MetricValues extends HashMap<String, Object> {

    private final long timestamp;

    public MetricValues(long timestamp) {
        this.timestamp = timestamp;
    }
}
