/*
 * Static mapping of certificate rows to API models.
 */
package com.veldevel.ocp.obops.cluster.helper;

import com.veldevel.ocp.core.metadb.repo.certificate.CertificateGroupEntity;
import com.veldevel.ocp.core.model.ob.CertificateGroup;

/**
 * Maps certificate rows to models.
 */
public class CertificateHelper {

    /**
     * Copies only the id, name and description. A null entity throws NullPointerException.
     */
    public static CertificateGroup mapToCertificateGroup(CertificateGroupEntity entity) {
        return CertificateGroup.builder().id(entity.getId()).name(entity.getName())
                .description(entity.getDescription()).build();
    }
}
