package com.veldevel.ocp.service.task.business;

/**
 * Join point of a flow: the engine ends every run of the previous fan-out before it, so like the
 * start node it does no work itself.
 */
public class WaitNode extends StartNode {

    @Override
    public String getName() {
        // Only the name differs; run and rollback are inherited from StartNode.
        return "Wait node";
    }
}
