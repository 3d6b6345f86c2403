package com.veldevel.ocp.core.mc.operation.model;

import lombok.Value;

/**
 * Identifies an obproxy cluster across server clusters.
 */
@Value(staticConstructor = "of")
public class McObproxyClusterKey {

    Long ocpClusterId;
    Long obproxyClusterId;
}
