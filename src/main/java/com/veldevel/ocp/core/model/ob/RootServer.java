package com.veldevel.ocp.core.model.ob;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * A root server of an OB cluster, read from rootserver JSON ({@code {"svr_ip": ..., "sql_port": ...}}).
 */
@Data
public class RootServer {

    @JsonProperty("svr_ip")
    private String svrIp;
    private Integer sql_port;
}
