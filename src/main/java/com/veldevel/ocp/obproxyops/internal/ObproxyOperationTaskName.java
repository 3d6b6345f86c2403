/*
 * Holds the fixed display names of the obproxy operation tasks as string constants, each
 * describing one cluster or server operation.
 */
package com.veldevel.ocp.obproxyops.internal;

public class ObproxyOperationTaskName {

    public static final String CREATE_OBPROXY_CLUSTER = "Create obproxy cluster";

    public static final String ADD_OBPROXY_SERVER = "Add obproxy server";

    public static final String RESTART_OBPROXY = "Restart obproxy";

    public static final String UPGRADE_OBPROXY = "Upgrade obproxy";

    public static final String REFRESH_OBPROXY = "Refresh obproxy";

    /**
     * The text names a single-server deletion, which keeps it distinct from DELETE_OBPROXY_CLUSTER
     * below even though the constant name omits the word server.
     */
    public static final String DELETE_OBPROXY = "Delete obproxy server";

    public static final String DELETE_OBPROXY_CLUSTER = "Delete obproxy cluster";

    public static final String TAKEOVER_OBPROXY = "Take over obproxy";

    public static final String MOVEOUT_OBPROXY = "Move out obproxy cluster";

    public static final String START_OBPROXY = "Start obproxy";

    public static final String STOP_OBPROXY = "Stop obproxy";

    public static final String HOT_RESTART_OBPROXY = "Hot restart obproxy";

}
