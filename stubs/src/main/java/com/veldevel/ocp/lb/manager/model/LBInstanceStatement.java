// Stand-in for the load-balancer manager's request: the LB instance to create (no id) or change.
package com.veldevel.ocp.lb.manager.model;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Builder;
import lombok.Getter;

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
