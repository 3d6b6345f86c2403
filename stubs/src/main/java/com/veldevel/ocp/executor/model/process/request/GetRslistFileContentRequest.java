// Stand-in for the host agent's payloads: reads the proxy's root server list file.
package com.veldevel.ocp.executor.model.process.request;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class GetRslistFileContentRequest {

    private String filePath;
}
