package com.veldevel.ocp.obproxyops.app.model;

import com.veldevel.ocp.obproxyops.app.model.ObproxyLoadBalanceInfo.ObproxyLoadBalanceAddressGroupInfo;

import java.util.List;

import lombok.Data;

/**
 * The load-balance info as clients read it: the same JSON as {@link ObproxyLoadBalanceInfo}.
 */
@Data
public class LoadBalanceInfo {

    /**
     * Same field name as ObproxyLoadBalanceInfo, so both classes read and write the same JSON.
     */
    private List<ObproxyLoadBalanceAddressGroupInfo> addressGroupList;
}
