// Stand-in for the host agent's payloads: whether a directory exists and is empty.
package com.veldevel.ocp.executor.model.file;

import lombok.Value;

@Value
public class CheckDirEmptyResult {

    private boolean exists;
    private boolean empty;
}
