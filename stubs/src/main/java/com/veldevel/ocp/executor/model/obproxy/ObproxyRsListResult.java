// Stand-in for the host agent's payloads.
package com.veldevel.ocp.executor.model.obproxy;

import lombok.Value;

/**
 * Content of the proxy's root server list file, if it exists.
 */
@Value
public class ObproxyRsListResult {

    private boolean exists;
    private String content;
}
