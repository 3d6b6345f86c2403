/*
 * Defines one precheck, which records any failure on the shared info and returns whether it
 * passed.
 */
package com.veldevel.ocp.obproxyops.internal.takeover;

import com.veldevel.ocp.obproxyops.model.ObproxyHostPrecheckInfo;

public interface ObproxyChecker {
    boolean check(ObproxyHostPrecheckInfo info);
}
