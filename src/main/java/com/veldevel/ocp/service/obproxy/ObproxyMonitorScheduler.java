package com.veldevel.ocp.service.obproxy;

import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.obproxyops.internal.ObproxyServiceImpl;

import org.springframework.beans.factory.annotation.Autowired;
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

    @Scheduled(initialDelayString = "${ocp.obproxy.check.interval}", fixedDelayString = "${ocp.obproxy.check.interval}")
    public void checkObproxyServers() {
        obproxyService.checkObproxyServers(obproxyServerRepository.findAll());
    }

    @Scheduled(initialDelayString = "${ocp.obproxy.collect.interval}",
            fixedDelayString = "${ocp.obproxy.collect.interval}")
    public void collectObproxyMetrics() {
        obproxyService.collectObproxyMetrics(obproxyServerRepository.findAll());
    }
}
