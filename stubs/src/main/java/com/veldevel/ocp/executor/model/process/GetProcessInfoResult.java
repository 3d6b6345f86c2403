// Stand-in for the host agent's payloads.
package com.veldevel.ocp.executor.model.process;

import java.util.List;

import lombok.Value;

/**
 * The processes found; null or empty when none.
 */
@Value
public class GetProcessInfoResult {

    private List<ProcessInfo> processInfoList;
}
