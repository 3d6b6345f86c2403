// Stand-in for the load-balancer manager's model.
package com.veldevel.ocp.lb.manager.model;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Getter;

/**
 * One real server (ip, port, weight) in a resource pool.
 */
@Getter
public class LBResource {

    public Long id;
    public JsonNode info;
}
