package com.veldevel.ocp.core.distributed.event;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Entry point of the distributed events for code that looks it up by type.
 */
@Component
public class DistributedEventManager {

    @Autowired
    private DistributedEventPublisher distributedEventPublisher;

    /**
     * Only delegates, so publishing here has the same effect as publishing through
     * DistributedEventPublisher.
     */
    public void publishEvent(Object event) {
        distributedEventPublisher.publishEvent(event);
    }
}
