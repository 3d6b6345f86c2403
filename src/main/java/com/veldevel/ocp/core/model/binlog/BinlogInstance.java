package com.veldevel.ocp.core.model.binlog;

import lombok.Data;

/**
 * A binlog service instance of one OB tenant, run by a binlog cluster.
 */
@Data
public class BinlogInstance {

    private Long binlogClusterId;
    private String name;
    /**
     * The tenant is identified by cluster name and tenant name, not by ids.
     */
    private Tenant tenant;

    /**
     * The OB tenant whose binlog the instance serves.
     */
    @Data
    public static class Tenant {

        private String clusterName;
        private String tenantName;
    }
}
