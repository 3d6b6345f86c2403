package com.veldevel.ocp.obproxyops.app.model;

import lombok.Data;

/**
 * A load-balance app as clients read it; its description is the load-balance info.
 */
@Data
public class LoadBalanceAppInfo {

    private String appName;
    /**
     * Holds the same address groups as the app's stored load-balance info, under the name clients
     * read.
     */
    private LoadBalanceInfo description;
}
