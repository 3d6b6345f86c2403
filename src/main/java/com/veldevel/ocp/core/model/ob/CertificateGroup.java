package com.veldevel.ocp.core.model.ob;

import lombok.Builder;
import lombok.Data;

/**
 * A group of SSL certificate files, by name.
 */
@Data
@Builder
public class CertificateGroup {

    private Long id;
    private String name;
    private String description;
}
