// Stand-in for the load-balancer manager's request.
package com.veldevel.ocp.lb.manager.model;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Builder;
import lombok.Getter;

/**
 * The service to create (no id) or change, and the path below it.
 */
@Getter
@Builder
public class LBServiceStatement {

    private Long id;
    /**
     * The factory that serves the LB, "oblbObjectFactory" or "slbObjectFactory".
     */
    private String beanName;
    private String serviceType;
    private JsonNode info;
    private LBInstanceStatement lbInstanceStatement;
}
