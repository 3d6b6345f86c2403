package com.veldevel.ocp.core.model.obproxy;

import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.constant.operation.OperateStatus;
import com.veldevel.ocp.core.operation.status.model.StatusAnalysis;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * One obproxy server of a cluster as the API shows it.
 */
@Data
public class ObproxyServer {

    private Long id;
    private Long proxyId;
    private Long clusterId;
    private Long hostId;
    private String idcName;
    private String architecture;
    private String onlineCpuCoreRange;
    private OffsetDateTime lastActiveTime;
    private Long parameterVersion;
    private String ip;
    private Integer sqlPort;
    private Integer exporterPort;
    private Integer rpcPort;
    private String runPath;
    private String version;
    private ObproxyServerStatus status;
    private OperateStatus operateStatus;
    private boolean offline;
    private Long operatingTaskInstanceId;
    private StatusAnalysis statusAnalysis;
}
