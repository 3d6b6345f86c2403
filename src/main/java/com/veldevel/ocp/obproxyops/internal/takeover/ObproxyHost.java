/*
 * Represents a host under takeover precheck that produces the combined result of its checks.
 */
package com.veldevel.ocp.obproxyops.internal.takeover;

import com.veldevel.ocp.obproxyops.model.ObproxyHostPrecheckInfo;

public interface ObproxyHost {

    ObproxyHostPrecheckInfo getPreCheckInfo();
}
