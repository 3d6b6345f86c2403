package com.veldevel.ocp.core.version.obproxy;

import lombok.Getter;

/**
 * An obproxy version as a package gives it, e.g. 4.2.1.0-11.el7.
 */
@Getter
public class ObproxyVersion {

    /**
     * The version without its release, e.g. 4.2.1.0.
     */
    private final String shortVersion;

    public ObproxyVersion(String version) {
        // Text without a hyphen is kept whole. Null throws NullPointerException.
        this.shortVersion = version.split("-")[0];
    }
}
