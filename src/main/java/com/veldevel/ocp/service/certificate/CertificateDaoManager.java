/*
 * Looks up certificate group rows by id through the repository and turns a missing row into an
 * error instead of an empty result.
 */
package com.veldevel.ocp.service.certificate;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.certificate.CertificateGroupEntity;
import com.veldevel.ocp.core.metadb.repo.certificate.CertificateGroupRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads certificate groups and their files.
 */
@Service
public class CertificateDaoManager {

    @Autowired
    private CertificateGroupRepository certificateGroupRepository;

    public CertificateGroupEntity nullSafeGet(Long id) {
        // When no row matches, throws NotFoundException with COMMON_NOT_FOUND, the resource name
        // and the id, so callers never receive null.
        return certificateGroupRepository.findById(id)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "certificateGroup", id));
    }
}
