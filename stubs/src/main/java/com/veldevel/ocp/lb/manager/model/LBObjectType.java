// Stand-in for the load-balancer manager's model.
package com.veldevel.ocp.lb.manager.model;

/**
 * The kinds of object below an LB service.
 */
public enum LBObjectType {

    LB_INSTANCE,
    LB_RESOURCE_POOL,
    LB_RESOURCE
}
