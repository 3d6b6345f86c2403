package com.veldevel.ocp.core.util.rpm;

import com.veldevel.ocp.core.constant.file.FileType;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses rpm file names such as {@code obproxy-ce-4.2.1.0-11.el7.x86_64.rpm}.
 */
public class RpmParser {

    private static final Pattern RPM_NAME = Pattern.compile("^(.+)-([^-]+)-([^-]+)\\.([^.-]+)\\.rpm$");

    /**
     * The package info, or empty when the name is not an rpm file name.
     */
    public static Optional<RpmPackageInfo> parseOptional(String rpmName) {
        Matcher matcher = rpmName == null ? null : RPM_NAME.matcher(rpmName);
        if (matcher == null || !matcher.matches()) {
            return Optional.empty();
        }
        String name = matcher.group(1);
        // Only these two exact names count as obproxy packages.
        FileType type = "obproxy".equals(name) || "obproxy-ce".equals(name)
                ? FileType.OBPROXY_INSTALL_PACKAGE : FileType.OTHER_INSTALL_PACKAGE;
        return Optional.of(new RpmPackageInfo(name, matcher.group(2), matcher.group(3), matcher.group(4), type));
    }
}
