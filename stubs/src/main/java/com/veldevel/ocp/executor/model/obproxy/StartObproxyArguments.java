// Stand-in for the host agent's payloads.
package com.veldevel.ocp.executor.model.obproxy;

import lombok.Builder;
import lombok.Getter;

/**
 * The -n, -p and -o arguments of the proxy binary; null ones are left out.
 */
@Getter
@Builder
public class StartObproxyArguments {

    private String name;
    private Integer sqlPort;
    private String optionString;
}
