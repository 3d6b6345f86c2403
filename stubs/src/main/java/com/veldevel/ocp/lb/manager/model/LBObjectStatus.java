// Stand-in for the load-balancer manager's model.
package com.veldevel.ocp.lb.manager.model;

/**
 * The status recorded for an LB object.
 */
public enum LBObjectStatus {

    NORMAL
}
