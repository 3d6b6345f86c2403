// Stand-in for the metric store's query label: a label that a sample must carry with this value.
package com.veldevel.ocp.monitor.param;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class OcpPrometheusLabel {

    private String key;
    private String value;
}
