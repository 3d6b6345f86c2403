// Stand-in for the metric store: keeps samples in memory and answers range queries from them.
package com.veldevel.ocp.monitor;

import com.veldevel.ocp.monitor.model.MetricValues;
import com.veldevel.ocp.monitor.param.MetricQueryParams;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Value;

import org.springframework.stereotype.Service;

/**
 * A query keeps the samples of the asked metrics inside the time range whose labels match every label
 * filter, and sums them per group-by label values and time step, like "sum by (groupBy)".
 */
@Service
public class MetricService {

    private final List<Sample> samples = new ArrayList<>();

    public synchronized void storeMetric(String metricName, Map<String, String> labels, double value) {
        samples.add(new Sample(metricName, Map.copyOf(labels), Instant.now().getEpochSecond(), value));
    }

    public synchronized List<MetricValues> queryMetrics(MetricQueryParams params) {
        long start = params.getStartTime().toEpochSecond();
        long end = params.getEndTime().toEpochSecond();
        long step = Math.max(1L, Math.max(Optional.ofNullable(params.getInterval()).orElse(1L),
            Optional.ofNullable(params.getMinStep()).orElse(1L)));
        List<String> groupBy = Optional.ofNullable(params.getGroupBy()).orElse(List.of());
        Map<List<Object>, MetricValues> groups = new LinkedHashMap<>();
        for (Sample sample : samples) {
            boolean matches = params.getMetrics().contains(sample.name)
                && sample.timestamp >= start && sample.timestamp <= end
                && Optional.ofNullable(params.getPrometheusLabels()).orElse(List.of()).stream()
                    .allMatch(l -> l.getValue().equals(sample.labels.get(l.getKey())));
            if (!matches) {
                continue;
            }
            long timestamp = sample.timestamp - (sample.timestamp - start) % step;
            List<Object> key = groupBy.stream().map(sample.labels::get).collect(Collectors.toList());
            key.add(timestamp);
            MetricValues values = groups.computeIfAbsent(key, k -> {
                MetricValues group = new MetricValues(timestamp);
                groupBy.forEach(label -> group.put(label, sample.labels.get(label)));
                return group;
            });
            values.merge(sample.name, sample.value, (a, b) -> (Double) a + (Double) b);
        }
        return new ArrayList<>(groups.values());
    }

    @Value
    private static class Sample {

        String name;
        Map<String, String> labels;
        long timestamp;
        double value;
    }
}
