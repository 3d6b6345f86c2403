// Stand-in for the host agent's payloads: content of the proxy's root server list file, if it exists.
package com.veldevel.ocp.executor.model.obproxy;

import lombok.Value;

@Value
public class ObproxyRsListResult {

    private boolean exists;
    private String content;
}
