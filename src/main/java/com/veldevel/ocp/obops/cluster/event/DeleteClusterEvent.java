package com.veldevel.ocp.obops.cluster.event;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Published when an OB cluster is deleted; with retainClusterInfo set, what refers to it is kept.
 */
@Getter
@AllArgsConstructor
public class DeleteClusterEvent {

    private final ObClusterEntity clusterEntity;

    /**
     * False means listeners may remove what refers to the cluster.
     */
    private final boolean retainClusterInfo;
}
