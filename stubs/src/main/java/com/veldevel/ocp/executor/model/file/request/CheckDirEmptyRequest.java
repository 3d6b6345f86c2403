// Stand-in for the host agent's payloads: asks whether a directory exists and is empty.
package com.veldevel.ocp.executor.model.file.request;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class CheckDirEmptyRequest {

    private String dirPath;
}
