/*
 * Spring Data derives both queries from their method names.
 */
package com.veldevel.ocp.core.metadb.repo.credential;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Stored credentials, with encrypted passwords.
 */
public interface CredentialRepository extends JpaRepository<CredentialEntity, Long> {

    /**
     * All credentials of one target type on a cluster name, across tenants and users; an empty
     * list when none match.
     */
    List<CredentialEntity> findByTargetTypeAndClusterName(AccessTargetType targetType, String clusterName);

    /**
     * When several rows match all four fields, the first is returned; an empty Optional when none
     * match.
     */
    Optional<CredentialEntity> findFirstByTargetTypeAndClusterNameAndTenantNameAndUsername(AccessTargetType targetType,
            String clusterName, String tenantName, String username);
}
