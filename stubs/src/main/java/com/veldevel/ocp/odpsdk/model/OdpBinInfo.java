// Stand-in for the proxy admin SDK: the running proxy binary.
package com.veldevel.ocp.odpsdk.model;

import lombok.Value;

/**
 * Version of the running binary with its build suffix, e.g. {@code 4.2.3.0-1ee37b38}.
 */
@Value
public class OdpBinInfo {

    private String versionInfo;
}
