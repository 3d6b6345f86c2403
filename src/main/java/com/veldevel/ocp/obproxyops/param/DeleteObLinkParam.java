package com.veldevel.ocp.obproxyops.param;

import java.util.List;

import lombok.Data;

/**
 * Removes the link to an OB cluster from several obproxy clusters.
 */
@Data
public class DeleteObLinkParam {

    private List<Long> obproxyClusterIds;
    /**
     * The link is named by OB cluster name, not id.
     */
    private String obClusterName;
}
