// Stand-in for the load-balancer manager's model: a resource pool (set of real servers) of an LB instance.
package com.veldevel.ocp.lb.manager.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import lombok.Getter;

@Getter
public class LBResourcePool {

    public Long id;
    public JsonNode info;
    public List<LBResource> lbResources;
}
