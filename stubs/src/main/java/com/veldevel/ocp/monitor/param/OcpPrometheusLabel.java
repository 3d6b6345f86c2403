// Stand-in for the metric store's query label.
package com.veldevel.ocp.monitor.param;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A label that a sample must carry with this value.
 */
@Getter
@AllArgsConstructor
public class OcpPrometheusLabel {

    private String key;
    private String value;
}
