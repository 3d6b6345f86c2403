// Stand-in for the load-balancer manager's request.
package com.veldevel.ocp.lb.manager.model;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Builder;
import lombok.Getter;

/**
 * The resource (real server) to create (no id) or change.
 */
@Getter
@Builder
public class LBResourceStatement {

    private Long id;
    private String appName;
    private Long externalId;
    private JsonNode info;
}
