package com.veldevel.ocp.obproxyops.app.param;

import com.veldevel.ocp.obproxyops.app.model.ObproxyLoadBalanceInfo;

import lombok.Data;

/**
 * A load-balance app to create; names are unique across clusters.
 */
@Data
public class CreateLoadBalanceAppParam {

    /**
     * Must be unique across all obproxy clusters, not only within its own.
     */
    private String name;
    private String description;
    private ObproxyLoadBalanceInfo loadBalanceInfo;
}
