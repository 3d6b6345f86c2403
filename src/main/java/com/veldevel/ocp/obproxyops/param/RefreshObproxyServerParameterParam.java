package com.veldevel.ocp.obproxyops.param;

import java.util.List;

import lombok.Data;

/**
 * Servers to push the cluster's stored parameters to.
 */
@Data
public class RefreshObproxyServerParameterParam {

    private List<Long> obproxyServerIds;
}
