// Stand-in for the metric store's query.
package com.veldevel.ocp.monitor.param;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * Metric names, time range, step, label filters and group-by labels.
 */
@Getter
@Builder
public class MetricQueryParams {

    private List<String> metrics;
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
    /**
     * Step in seconds; the larger of interval and minStep is used.
     */
    private Long interval;
    private Long minStep;
    private List<OcpPrometheusLabel> prometheusLabels;
    private List<String> groupBy;
}
