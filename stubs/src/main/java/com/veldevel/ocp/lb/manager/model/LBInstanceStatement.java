// Stand-in for the load-balancer manager's request.
package com.veldevel.ocp.lb.manager.model;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Builder;
import lombok.Getter;

/**
 * The LB instance to create (no id) or change.
 */
@Getter
@Builder
public class LBInstanceStatement {

    private Long id;
    private JsonNode info;
    private String appName;
    private Long externalId;
    private LBObjectStatus status;
    private String serviceType;
    private LBResourcePoolStatement resourcePool;
}
