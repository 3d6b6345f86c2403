// Stand-in for the host agent's payloads: the processes found; null or empty when none.
package com.veldevel.ocp.executor.model.process;

import java.util.List;

import lombok.Value;

@Value
public class GetProcessInfoResult {

    private List<ProcessInfo> processInfoList;
}
