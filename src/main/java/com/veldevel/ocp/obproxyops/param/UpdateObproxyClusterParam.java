package com.veldevel.ocp.obproxyops.param;

import lombok.Data;

/**
 * The address and port clients reach an obproxy cluster at.
 */
@Data
public class UpdateObproxyClusterParam {

    private String address;
    private Integer port;
}
