/*
 * Runs two scheduled jobs over all obproxy server rows: a check on ocp.obproxy.check.interval and
 * a metric collection on ocp.obproxy.collect.interval. Each job first fires one interval after
 * startup, then waits that long after each run ends. The check job takes a snapshot of every
 * cluster's derived status before and after the check and publishes a transition event for each
 * one that changed.
 */
package com.veldevel.ocp.service.obproxy;

import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterStatus;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.obproxyops.internal.ObproxyClusterStatusTransitionEvent;
import com.veldevel.ocp.obproxyops.internal.ObproxyServiceImpl;

import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Checks every obproxy server and collects their metrics at the intervals the settings give.
 */
@Component
public class ObproxyMonitorScheduler {

    @Autowired
    private ObproxyServiceImpl obproxyService;

    @Autowired
    private ObproxyServerRepository obproxyServerRepository;

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    /**
     * After the check, publishes a status transition for each cluster whose status the check changed.
     */
    @Scheduled(initialDelayString = "${ocp.obproxy.check.interval}", fixedDelayString = "${ocp.obproxy.check.interval}")
    public void checkObproxyServers() {
        // The snapshot must come before the check, because the check is what may change the server
        // statuses that the cluster status is derived from.
        Map<Long, ObproxyClusterStatus> formerStatuses = getClusterStatuses();
        obproxyService.checkObproxyServers(obproxyServerRepository.findAll());
        getClusterStatuses().forEach((clusterId, status) -> {
            ObproxyClusterStatus formerStatus = formerStatuses.get(clusterId);
            // A cluster missing from the first snapshot, such as one added during the check, has a
            // null former status and gets no event. An unchanged status gets none either.
            if (formerStatus != null && formerStatus != status) {
                applicationEventPublisher.publishEvent(ObproxyClusterStatusTransitionEvent.builder()
                        .obproxyClusterId(clusterId).fromStatus(formerStatus).toStatus(status).build());
            }
        });
    }

    @Scheduled(initialDelayString = "${ocp.obproxy.collect.interval}",
            fixedDelayString = "${ocp.obproxy.collect.interval}")
    public void collectObproxyMetrics() {
        obproxyService.collectObproxyMetrics(obproxyServerRepository.findAll());
    }

    /**
     * Keyed by cluster id, using the same derivation as the cluster model; Collectors.toMap throws
     * if two entities share an id.
     */
    private Map<Long, ObproxyClusterStatus> getClusterStatuses() {
        return obproxyService.listAllObproxyCluster().stream().collect(Collectors.toMap(ObproxyClusterEntity::getId,
                ObproxyOperationHelper::getObProxyClusterStatus));
    }
}
