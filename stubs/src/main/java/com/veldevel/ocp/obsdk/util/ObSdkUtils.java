// Stand-in for the OB SDK's version helpers: plain comparison of dotted versions.
package com.veldevel.ocp.obsdk.util;

import com.veldevel.ocp.common.version.Version;

import java.util.Objects;

/**
 * Compares dotted versions numerically; missing parts count as 0 and a build suffix after '-' is ignored.
 */
public class ObSdkUtils {

    /**
     * True when current is target or later.
     */
    public static boolean versionAfter(String current, String target) {
        return compare(current, target) >= 0;
    }

    /**
     * True when current is strictly older than target.
     */
    public static boolean versionBefore(String current, String target) {
        return compare(current, target) < 0;
    }

    public static boolean versionEqual(String version, String other) {
        return compare(version, other) == 0;
    }

    private static int compare(String version, String other) {
        Objects.requireNonNull(version, "version is null");
        Objects.requireNonNull(other, "version is null");
        return new Version(version).compareTo(new Version(other));
    }
}
