// Stand-in for the host agent's payloads.
package com.veldevel.ocp.executor.model.file;

import lombok.Value;

/**
 * Whether a directory exists and is empty.
 */
@Value
public class CheckDirEmptyResult {

    private boolean exists;
    private boolean empty;
}
