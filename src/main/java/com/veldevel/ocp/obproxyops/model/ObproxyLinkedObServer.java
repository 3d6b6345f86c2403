package com.veldevel.ocp.obproxyops.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.veldevel.ocp.common.util.IPUtils;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A root server of a linked OB cluster; address is "ip", "ip:port" or "[ipv6]:port".
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObproxyLinkedObServer {

    private String address;
    /**
     * Matches the sql_port key of the rslist JSON.
     */
    @JsonProperty("sql_port")
    private Integer sqlPort;

    /**
     * The ip of address; a bare IPv6 address is returned whole.
     */
    public String getSvrIp() {
        boolean bareIpv6 = !address.startsWith("[") && address.indexOf(':') != address.lastIndexOf(':');
        return bareIpv6 ? address : IPUtils.splitAddress(address)[0];
    }
}
