package com.veldevel.ocp.core.constant.certificate;

/**
 * Kind of file in a certificate group.
 */
public enum FileType {

    /**
     * Shares its simple name with core.constant.file.FileType; check the import.
     */
    CA_CERTIFICATE,
    SERVER_CERTIFICATE,
    SERVER_PRIVATE_KEY
}
