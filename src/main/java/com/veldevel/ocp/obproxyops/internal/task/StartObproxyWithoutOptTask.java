/*
 * Start subtask that returns false from needStartOptStr, so only RS_LIST clusters get restart
 * options.
 */
package com.veldevel.ocp.obproxyops.internal.task;

public class StartObproxyWithoutOptTask extends StartObproxyTask {

    @Override
    protected boolean needStartOptStr() {
        return false;
    }

}
