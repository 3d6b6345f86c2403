package com.veldevel.ocp.core.model.host;

import lombok.Data;

/**
 * A managed host.
 */
@Data
public class Host {

    private Long id;
    private String innerIpAddress;
}
