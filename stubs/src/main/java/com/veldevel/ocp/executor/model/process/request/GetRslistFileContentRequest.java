// Stand-in for the host agent's payloads.
package com.veldevel.ocp.executor.model.process.request;

import lombok.Builder;
import lombok.Getter;

/**
 * Reads the proxy's root server list file.
 */
@Getter
@Builder
public class GetRslistFileContentRequest {

    private String filePath;
}
