// Stand-in for the load-balancer manager's request: the resource (real server) to create (no id) or change.
package com.veldevel.ocp.lb.manager.model;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class LBResourceStatement {

    private Long id;
    private String appName;
    private Long externalId;
    private JsonNode info;
}
