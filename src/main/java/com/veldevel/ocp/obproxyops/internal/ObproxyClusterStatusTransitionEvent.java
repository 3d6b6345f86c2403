/*
 * Immutable value, built through a builder, describing an obproxy cluster's move from one status
 * to another, together with the cluster id, an exception and an observation.
 */
package com.veldevel.ocp.obproxyops.internal;

import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterStatus;
import com.veldevel.ocp.core.operation.status.Observation;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ObproxyClusterStatusTransitionEvent {
    private Long obproxyClusterId;
    private ObproxyClusterStatus fromStatus;
    private ObproxyClusterStatus toStatus;
    private Exception exception;
    private Observation observation;
}
