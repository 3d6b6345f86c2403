package com.veldevel.ocp.obproxyops.param;

import lombok.Data;

/**
 * An OB cluster to link, by name and, optionally, OB cluster id.
 */
@Data
public class ObLinkParam {

    private String clusterName;
    /**
     * A nullable Long, left null when only the name is given.
     */
    private Long obClusterId;
}
