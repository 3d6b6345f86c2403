/*
 * Spring application event built exactly like CreateObProxyClusterEvent: one ObproxyClusterEntity
 * serves as the event source and as a getter-backed field.
 */
package com.veldevel.ocp.obproxyops.internal.listener.event;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

@Getter
public class DeleteObProxyClusterEvent extends ApplicationEvent {
    private final ObproxyClusterEntity obproxyClusterEntity;

    public DeleteObProxyClusterEvent(ObproxyClusterEntity source) {
        super(source);
        this.obproxyClusterEntity = source;
    }

    /**
     * This factory only calls the constructor, so both ways of creating the event give the same
     * state.
     */
    public static DeleteObProxyClusterEvent source(ObproxyClusterEntity obproxyCluster) {
        return new DeleteObProxyClusterEvent(obproxyCluster);
    }
}
