package com.veldevel.ocp.obproxyops.param;

import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterStatus;

import java.util.List;

import lombok.Data;

/**
 * Filters obproxy clusters; withRemote (false unless set) adds the clusters of other server clusters.
 */
@Data
public class ListObproxyClusterParam {

    private String name;
    private List<ObproxyClusterStatus> statusList;
    private List<Long> tagIdList;
    /**
     * Boxed, so a request can send null explicitly. It is false only when the field is left out.
     */
    private Boolean withRemote = false;
}
