// Stand-in for the load-balancer manager's model: an LB service (one account of a factory) with a path below it.
package com.veldevel.ocp.lb.manager.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import lombok.Getter;

/**
 * An LB service; errorCode and errorMessage hold the failure of the last apply on it, if any.
 */
@Getter
public class LBService {

    public Long id;
    public String serviceType;
    public JsonNode info;
    public String errorCode;
    public String errorMessage;
    public List<LBInstance> lbInstances;
}
