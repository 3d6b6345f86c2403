package com.veldevel.ocp.obproxyops.app.param;

import com.veldevel.ocp.obproxyops.app.model.ObproxyLoadBalanceInfo;

import lombok.Data;

/**
 * New description and, when not null, new load-balance info of an app.
 */
@Data
public class UpdateLoadBalanceAppParam {

    private String description;
    private ObproxyLoadBalanceInfo loadBalanceInfo;

    /**
     * Sets only the load-balance info. The description is left null.
     */
    public static UpdateLoadBalanceAppParam ofLoadBalanceInfo(ObproxyLoadBalanceInfo loadBalanceInfo) {
        UpdateLoadBalanceAppParam param = new UpdateLoadBalanceAppParam();
        param.setLoadBalanceInfo(loadBalanceInfo);
        return param;
    }
}
