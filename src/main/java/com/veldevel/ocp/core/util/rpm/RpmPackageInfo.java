package com.veldevel.ocp.core.util.rpm;

import com.veldevel.ocp.core.constant.file.FileType;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What an rpm file name tells: {@code <name>-<version>-<release>.<arch>.rpm}.
 */
@Getter
@AllArgsConstructor
public class RpmPackageInfo {

    private final String name;

    private final String version;

    private final String release;

    private final String architecture;

    /**
     * Set by RpmParser from the file name alone, not from the package contents.
     */
    private final FileType type;

    /**
     * The version with its release, e.g. 4.2.1.0-11.el7.
     */
    public String getFullVersion() {
        return version + "-" + release;
    }
}
