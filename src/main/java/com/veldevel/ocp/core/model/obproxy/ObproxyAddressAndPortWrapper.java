package com.veldevel.ocp.core.model.obproxy;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An address and port clients reach an obproxy cluster at.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObproxyAddressAndPortWrapper {

    private String address;
    private Integer port;
}
