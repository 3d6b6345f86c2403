package com.veldevel.ocp.core.constant.file;

/**
 * Kind of an uploaded file, as its rpm name tells it.
 */
public enum FileType {

    /**
     * Shares its simple name with core.constant.certificate.FileType; check the import.
     */
    OBPROXY_INSTALL_PACKAGE,
    OTHER_INSTALL_PACKAGE
}
