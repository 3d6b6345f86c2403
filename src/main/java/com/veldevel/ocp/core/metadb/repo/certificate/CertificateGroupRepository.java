package com.veldevel.ocp.core.metadb.repo.certificate;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CertificateGroupRepository extends JpaRepository<CertificateGroupEntity, Long> {
}
