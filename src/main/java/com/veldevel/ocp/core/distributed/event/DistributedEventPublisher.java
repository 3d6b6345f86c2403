package com.veldevel.ocp.core.distributed.event;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * Publishes an event to the listeners of every server node; this server runs as one node, so they
 * are this node's listeners.
 */
@Component
public class DistributedEventPublisher {

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    /**
     * Spring wraps an event that is not an ApplicationEvent in a PayloadApplicationEvent, so
     * listeners can declare the payload type directly.
     */
    public void publishEvent(Object event) {
        applicationEventPublisher.publishEvent(event);
    }
}
