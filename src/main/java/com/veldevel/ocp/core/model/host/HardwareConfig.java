package com.veldevel.ocp.core.model.host;

import lombok.Data;

/**
 * Hardware of a host, e.g. the online CPU cores as a range such as "0-7".
 */
@Data
public class HardwareConfig {

    private String onlineCpuCoreRange;
}
