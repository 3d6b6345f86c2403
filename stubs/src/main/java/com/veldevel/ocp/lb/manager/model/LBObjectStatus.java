// Stand-in for the load-balancer manager's model: the status recorded for an LB object.
package com.veldevel.ocp.lb.manager.model;

public enum LBObjectStatus {

    NORMAL
}
