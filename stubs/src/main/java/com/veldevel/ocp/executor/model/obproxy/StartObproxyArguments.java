// Stand-in for the host agent's payloads: the -n, -p and -o arguments of the proxy binary; null ones are left out.
package com.veldevel.ocp.executor.model.obproxy;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class StartObproxyArguments {

    private String name;
    private Integer sqlPort;
    private String optionString;
}
