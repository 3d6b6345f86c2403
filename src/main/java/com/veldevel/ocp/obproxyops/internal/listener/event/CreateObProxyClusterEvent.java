/*
 * Spring application event that carries an ObproxyClusterEntity, passing it to ApplicationEvent as
 * the source and also keeping it in a field with a Lombok-generated getter.
 */
package com.veldevel.ocp.obproxyops.internal.listener.event;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

@Getter
public class CreateObProxyClusterEvent extends ApplicationEvent {
    private final ObproxyClusterEntity obproxyClusterEntity;

    public CreateObProxyClusterEvent(ObproxyClusterEntity source) {
        super(source);
        // The typed field lets listeners read the entity directly, since getSource() returns
        // Object.
        this.obproxyClusterEntity = source;
    }

    public static CreateObProxyClusterEvent source(ObproxyClusterEntity obproxyCluster) {
        return new CreateObProxyClusterEvent(obproxyCluster);
    }
}
