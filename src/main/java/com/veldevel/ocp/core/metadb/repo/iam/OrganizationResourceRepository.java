/*
 * Spring Data repository for ownership rows.
 */
package com.veldevel.ocp.core.metadb.repo.iam;

import com.veldevel.ocp.core.constant.iam.ResourceType;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Resources owned by organizations.
 */
public interface OrganizationResourceRepository extends JpaRepository<OrganizationResourceEntity, Long> {

    @Transactional
    void deleteByResourceTypeAndResourceId(ResourceType resourceType, Long resourceId);
}
