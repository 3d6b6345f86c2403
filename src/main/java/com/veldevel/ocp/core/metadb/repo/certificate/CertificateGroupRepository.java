package com.veldevel.ocp.core.metadb.repo.certificate;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Certificate groups with their encrypted certificate files.
 */
public interface CertificateGroupRepository extends JpaRepository<CertificateGroupEntity, Long> {
}
