// Stand-in for the host agent's payloads.
package com.veldevel.ocp.executor.model.process;

import lombok.Value;

/**
 * One running process: pid, name (file name of the executable), executable path, arguments, working directory and
 * user.
 */
@Value
public class ProcessInfo {

    private Integer pid;
    private String name;
    private String executable;
    private String arguments;
    private String cwd;
    private String user;
}
