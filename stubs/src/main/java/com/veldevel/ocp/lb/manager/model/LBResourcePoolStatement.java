// Stand-in for the load-balancer manager's request.
package com.veldevel.ocp.lb.manager.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * The resource pool to create (no id) or change, with resources.
 */
@Getter
@Builder
public class LBResourcePoolStatement {

    private Long id;
    private JsonNode info;
    private String appName;
    private Long externalId;
    private LBObjectStatus status;
    private String serviceType;
    private List<LBResourceStatement> lbResources;

    public void addResource(LBResourceStatement resource) {
        if (lbResources == null) {
            lbResources = new ArrayList<>();
        }
        lbResources.add(resource);
    }
}
