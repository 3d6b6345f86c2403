// Stand-in for the load-balancer manager's model.
package com.veldevel.ocp.lb.manager.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import lombok.Getter;

/**
 * A resource pool (set of real servers) of an LB instance.
 */
@Getter
public class LBResourcePool {

    public Long id;
    public JsonNode info;
    public List<LBResource> lbResources;
}
