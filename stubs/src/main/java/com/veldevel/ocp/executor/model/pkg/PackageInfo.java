// Stand-in for the host agent's payloads: one installed package.
package com.veldevel.ocp.executor.model.pkg;

import lombok.Value;

/**
 * An installed package; the full name reads like {@code obproxy-ce-4.2.1.0-1.el7.x86_64}.
 */
@Value
public class PackageInfo {

    private String name;
    private String version;
    private String release;
    private String installPath;

    public String getFullPackageName() {
        return name + "-" + version + "-" + release + ".x86_64";
    }
}
