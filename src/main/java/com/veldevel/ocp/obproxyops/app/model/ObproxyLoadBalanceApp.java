package com.veldevel.ocp.obproxyops.app.model;

import java.util.List;

import lombok.Data;

/**
 * A load-balance app of an obproxy cluster, with the ids of the servers its addresses name.
 */
@Data
public class ObproxyLoadBalanceApp {

    private Long id;
    private String name;
    private Long obproxyClusterId;
    private String description;
    private ObproxyLoadBalanceInfo loadBalanceInfo;
    /**
     * Ids of the obproxy servers whose addresses the load-balance info names.
     */
    private List<Long> obproxyServerIds;
}
