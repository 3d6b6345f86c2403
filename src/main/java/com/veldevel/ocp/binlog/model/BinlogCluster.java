package com.veldevel.ocp.binlog.model;

import lombok.Data;

/**
 * A binlog cluster and the address its service listens at.
 */
@Data
public class BinlogCluster {

    /**
     * Both are boxed, so they may be null; IPUtils.serverName would then write "null" into the
     * text.
     */
    private String address;
    private Integer port;
}
