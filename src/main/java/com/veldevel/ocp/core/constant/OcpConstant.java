package com.veldevel.ocp.core.constant;

/**
 * Constants shared across the server.
 */
public class OcpConstant {

    /**
     * Id of the system VPC, the one every host belongs to unless it is placed in another.
     */
    public static final Long SYSTEM_VPC_ID = 1L;
}
