// Stand-in for the load-balancer manager's model: the kinds of object below an LB service.
package com.veldevel.ocp.lb.manager.model;

public enum LBObjectType {

    LB_INSTANCE,
    LB_RESOURCE_POOL,
    LB_RESOURCE
}
