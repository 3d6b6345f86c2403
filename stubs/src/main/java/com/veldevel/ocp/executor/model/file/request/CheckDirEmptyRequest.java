// Stand-in for the host agent's payloads.
package com.veldevel.ocp.executor.model.file.request;

import lombok.Builder;
import lombok.Getter;

/**
 * Asks whether a directory exists and is empty.
 */
@Getter
@Builder
public class CheckDirEmptyRequest {

    private String dirPath;
}
