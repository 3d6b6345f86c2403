// Stand-in for the load-balancer manager's model: one real server (ip, port, weight) in a resource pool.
package com.veldevel.ocp.lb.manager.model;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Getter;

@Getter
public class LBResource {

    public Long id;
    public JsonNode info;
}
