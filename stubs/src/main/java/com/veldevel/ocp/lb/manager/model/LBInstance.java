// Stand-in for the load-balancer manager's model.
package com.veldevel.ocp.lb.manager.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import lombok.Getter;

/**
 * An LB instance (a listening address) of a service.
 */
@Getter
public class LBInstance {

    public Long id;
    public String serviceType;
    public JsonNode info;
    public List<LBResourcePool> lbResourcePools;
}
