/*
 * Describes one obproxy server status change as an immutable value, holding the server id, the
 * previous and new status, and an optional exception and observation.
 */
package com.veldevel.ocp.obproxyops.internal;

import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.operation.status.Observation;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ObproxyServerStatusTransitionEvent {

    Long obproxyServerId;
    ObproxyServerStatus fromStatus;
    ObproxyServerStatus toStatus;
    /**
     * May carry the failure behind the transition.
     */
    Exception exception;
    Observation observation;

}
