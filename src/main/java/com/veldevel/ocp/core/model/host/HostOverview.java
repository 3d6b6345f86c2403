package com.veldevel.ocp.core.model.host;

import lombok.Data;

/**
 * A managed host as listings show it; the hardware config is null until the agent reports it.
 */
@Data
public class HostOverview {

    private Long id;
    private String idcName;
    private String architecture;
    private HardwareConfig hardwareConfig;
}
